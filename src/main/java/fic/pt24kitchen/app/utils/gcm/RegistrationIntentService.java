/*
 * Gets a GCM registration token on the IntentService worker thread and reports it to the server.
 * If the token is new or changed it registers; if it matches the stored one it updates the
 * existing record. The token is saved after the request is queued.
 */
package fic.pt24kitchen.app.utils.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.AppManager;

/**
 * RegistrationIntentService obtains the GCM registration token and registers or updates it with the server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Locks on the constant TAG string so that reading, comparing and storing the token
            // run as one step for every holder of that lock.
            synchronized (TAG) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                // register blocks until a token is returned, which is acceptable because
                // onHandleIntent runs off the main thread.
                String token = gcm.register("YOUR_GCM_SENDER_ID");
                Log.e(TAG, "GCM Registration Token received");
                String oldToken = AppManager.getGCMRegistrationId();
                // Example: stored "" or "abc" with new token "xyz" leads to registration; stored
                // "xyz" with "XYZ" leads to an update, because the comparison ignores case.
                if (oldToken.isEmpty() || !oldToken.equalsIgnoreCase(token))
                    sendRegistrationToServer(token);
                else
                    updateGCM(token);
                // Saved right after queuing, so the next run compares against this token whatever
                // the server replies.
                AppManager.setGCMRegistrationId(token);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
        }
    }

    private void updateGCM(String token) {
        int id = AppManager.getPushNotificationsDeviceId();
        // A stored INVALID_ID leads to a fresh registration instead of an update.
        if (id != AppConstants.INVALID_ID) {
            GCMManager.Update update =   new GCMManager().new Update();
            update.startRequest(token, id);
        } else
            sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

        GCMManager.Register register =  new GCMManager().new Register();
        register.startRequest(token);
    }


}
