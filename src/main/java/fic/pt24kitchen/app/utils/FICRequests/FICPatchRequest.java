/*
 * Volley request that sends a PATCH with form parameters and reads the reply body as a JSONObject.
 * Volley takes the body from getParams. It decodes the bytes in parseNetworkResponse using the
 * charset declared in the response headers, and hands a successful result to deliverResponse.
 * Failures reach the FICErrorListener given to the superclass.
 */
package fic.pt24kitchen.app.utils.FICRequests;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FICPatchRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> listener;
	private Map<String, String> params;

	public FICPatchRequest(String url, TreeMap<String, String> params, Response.Listener<JSONObject> reponseListener, FICErrorListener errorListener) {
		super(Method.PATCH, url, errorListener);
        Log.e("_DEBUG", "Requests: " + url);
		this.listener = reponseListener;
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// An empty body gets its own JSONException message, and both failure kinds become a
			// ParseError that goes to the error listener.
			if (TextUtils.isEmpty(jsonString)) {
				throw new JSONException("Response is empty");
			}
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// With a null listener, a successful response is dropped without notice.
		if (listener != null){
			listener.onResponse(response);
		}
	}
}
