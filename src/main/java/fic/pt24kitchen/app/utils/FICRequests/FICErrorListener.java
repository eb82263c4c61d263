package fic.pt24kitchen.app.utils.FICRequests;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class FICErrorListener implements Response.ErrorListener {

    /**
     * Final so every failure goes to exactly one callback. A missing networkResponse or a body
     * that isn't JSON ends in onServerErrorResponse.
     */
    @Override
    public final void onErrorResponse(VolleyError error) {
        // parse the error body as JSON and pass it on; fall back to the server error callback
        try {
            // Decoded with the platform default charset.
            String data = new String(error.networkResponse.data);
            JSONObject json = new JSONObject(data);
            onErrorResponse(json);
        } catch (Exception e) {
            // VolleyError or JSON parsing error
            onServerErrorResponse(error);
        }
    }

    public abstract void onErrorResponse(JSONObject json);
    public abstract void onServerErrorResponse(VolleyError error);
}
