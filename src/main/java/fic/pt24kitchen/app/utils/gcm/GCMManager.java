/*
 * Sends three kinds of Volley requests to the notification server through the shared
 * RequestManager queue. Register POSTs the GCM token with device details, Update PUTs the same
 * details to a URL built from a stored device id, and Notification_Opened POSTs to a URL built
 * from a notification id. The success handlers of Register and Update save the server's "id"
 * through AppManager.setPushNotificationsDeviceId, and RegistrationIntentService later reads that
 * id to choose between them. Any build, parse or server failure cancels every queued request
 * carrying that class's tag. The classes are non-static inner classes, so callers create them as
 * new GCMManager().new Register().
 */
package fic.pt24kitchen.app.utils.gcm;

import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.AppManager;
import fic.pt24kitchen.app.utils.FICRequests.FICErrorListener;
import fic.pt24kitchen.app.utils.FICRequests.FICPostRequest;
import fic.pt24kitchen.app.utils.FICRequests.FICPutRequest;
import fic.pt24kitchen.app.utils.RequestManager;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * GCMManager class contains methods those needs performing operations related to Google Cloud Messaging.
 */

public class GCMManager {

    /**
     * Register used to send Token ID to server via POST API call.
     */
    public class Register {
        /**
         * Tag attached to every request this class queues, so cancel can find them all in the
         * shared queue.
         */
        private static final String REQUEST_TAG = "request_register_gcm";

        /**
         * Cancels every request in the shared queue tagged with REQUEST_TAG, including any still
         * pending, and silently swallows any exception from the queue.
         */
        private void cancel(String tag) {
            try {
                RequestManager.getRequestQueue().cancelAll(REQUEST_TAG);
            } catch (Exception ex) {

            }
        }

        /**
         * Builds the form parameters, tags the request and queues it; the response arrives later
         * on the success or error listener, not in this method.
         */
        public void startRequest(String registrationId) {
            try {
                TreeMap<String, String> params = new TreeMap<String, String>();
                params.put("key", registrationId);
                // Manufacturer and model are joined by a single space into one value.
                params.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                params.put("os_version", Build.VERSION.RELEASE);
                params.put("country", AndroidUtils.getCountryCode(AppManager.getContext()));
                params.put("push_enabled", "1");
                params.put("app_id", "15");

                // Logs the device details at error level under the tag "push"; the token itself is
                // not logged.
                Log.e("push", Build.MANUFACTURER + " " + Build.MODEL+ " "+ Build.VERSION.RELEASE+ " "+ AndroidUtils.getCountryCode(AppManager.getContext()));

                // The URL is used unchanged; both listeners are created fresh for each request.
                FICPostRequest jsonObjectRequest = new FICPostRequest(AppConstants.NOTIFICATION_REGISTER_URL, params, successListener(), errorListener());
                jsonObjectRequest.setTag(REQUEST_TAG);
                RequestManager.getRequestQueue().add(jsonObjectRequest);
            } catch (Exception ex) {
                cancel(ex.getMessage());
            }
        }

        private Response.Listener<JSONObject> successListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The device id is saved only when the key is present and not JSON null;
                    // otherwise the stored id is left as it was.
                    if (response.has("id") && !response.isNull("id")) {
                        try {
                            // getInt throws when the value cannot be read as an int, which leads
                            // to the cancel in the catch.
                            AppManager.setPushNotificationsDeviceId(response.getInt("id"));
                        } catch (Exception ex) {
                            cancel(ex.getMessage());
                        }
                    }
                }
            };
        }

        /**
         * Both error paths end in cancel; the message read here only decides which branch runs.
         */
        private FICErrorListener errorListener() {
            return new FICErrorListener() {
                @Override
                public void onServerErrorResponse(VolleyError error) {
                    cancel(error.getMessage());
                }

                @Override
                public void onErrorResponse(JSONObject response) {
                    try {
                        // If the error body has no "message" string, getString throws and the
                        // catch cancels instead.
                        cancel(response.getString("message"));
                    } catch (Exception ex) {
                        cancel(ex.getMessage());
                    }
                }
            };
        }
    }

    /**
     * Update class used to send a PUT request to update Token ID in server.
     */
    public class Update {
        private static final String REQUEST_TAG = "request_update_gcm";

        private void cancel(String tag) {
            try {
                RequestManager.getRequestQueue().cancelAll(REQUEST_TAG);
            } catch (Exception ex) {

            }
        }

        /**
         * deviceId is the id that a successful Register saved earlier; it selects the server
         * record to overwrite.
         */
        public void startRequest(String registrationId, int deviceId) {
            try {
                TreeMap<String, String> params = new TreeMap<String, String>();
                params.put("key", registrationId);
                params.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                params.put("os_version", Build.VERSION.RELEASE);
                params.put("country", AndroidUtils.getCountryCode(AppManager.getContext()));
                params.put("push_enabled", "1");
                params.put("app_id", "15");

                Log.e("push", Build.MANUFACTURER + " " + Build.MODEL+ " "+ Build.VERSION.RELEASE+ " "+ AndroidUtils.getCountryCode(AppManager.getContext()));

                // String.format substitutes deviceId into the update URL template before the PUT
                // is sent.
                FICPutRequest jsonObjectRequest = new FICPutRequest(String.format(AppConstants.NOTIFICATION_UPDATE_URL, deviceId), params, successListener(), errorListener());
                jsonObjectRequest.setTag(REQUEST_TAG);
                RequestManager.getRequestQueue().add(jsonObjectRequest);
            } catch (Exception ex) {
                cancel(ex.getMessage());
            }

        }

        private Response.Listener<JSONObject> successListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.has("id") && !response.isNull("id")) {
                        try {
                            // A successful update can return a new id, which replaces the stored
                            // one the same way Register does.
                            AppManager.setPushNotificationsDeviceId(response.getInt("id"));
                        } catch (Exception ex) {
                            cancel(ex.getMessage());
                        }
                    }
                }
            };
        }

        private FICErrorListener errorListener() {
            return new FICErrorListener() {
                @Override
                public void onServerErrorResponse(VolleyError error) {
                    cancel(error.getMessage());
                }

                @Override
                public void onErrorResponse(JSONObject response) {
                    try {
                        cancel(response.getString("message"));
                    } catch (Exception ex) {
                        cancel(ex.getMessage());
                    }
                }
            };
        }
    }

    /**
     * It is used to notify the server that the notification is opened.
     */
    public class Notification_Opened {
        private static final String REQUEST_TAG = "request_opened_notification";

        private void cancel(String tag) {
            try {
                RequestManager.getRequestQueue().cancelAll(REQUEST_TAG);
            } catch (Exception ex) {

            }
        }

        public void startRequest(String notification_id) {
            try {
                // The notification id goes into the URL through String.format and the POST carries
                // no parameters.
                FICPostRequest jsonObjectRequest = new FICPostRequest(String.format(AppConstants.NOTIFICATION_OPEN_URL, notification_id), null, successListener(), errorListener());
                jsonObjectRequest.setTag(REQUEST_TAG);
                RequestManager.getRequestQueue().add(jsonObjectRequest);
            } catch (Exception ex) {
                cancel(ex.getMessage());
            }
        }

        /**
         * The response body is ignored; only errors trigger any action.
         */
        private Response.Listener<JSONObject> successListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            };
        }

        private FICErrorListener errorListener() {
            return new FICErrorListener() {
                @Override
                public void onServerErrorResponse(VolleyError error) {
                    cancel(error.getMessage());
                }

                @Override
                public void onErrorResponse(JSONObject response) {
                    try {
                        cancel(response.getString("message"));
                    } catch (Exception ex) {
                        cancel(ex.getMessage());
                    }
                }
            };
        }
    }
}
