/*
 * Volley request that PUTs form parameters and decodes the reply body as a JSONObject. Volley
 * reads the body from getParams. parseNetworkResponse decodes the bytes with the response's
 * declared charset and builds the object, keeping cache headers for Volley. deliverResponse passes
 * the result to the listener, and errors flow to the FICErrorListener handed to the superclass.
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

public class FICPutRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

	public FICPutRequest(String url, TreeMap<String, String> params, Response.Listener<JSONObject> reponseListener, FICErrorListener errorListener) {
		super(Method.PUT, url, errorListener);
        Log.e("_DEBUG", "Requests: " + url);
        listener = reponseListener;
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
            // Empty text is raised as a JSONException, so it is reported like any malformed body,
            // as a ParseError.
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
		// When no listener was given, the parsed response is discarded.
		if (listener != null){
        	listener.onResponse(response);
        }
    }
}
