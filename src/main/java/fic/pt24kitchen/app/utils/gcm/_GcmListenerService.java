/*
 * Turns each incoming GCM message into one system notification. onMessageReceived reads "message"
 * and "notification_id" from the bundle and passes them to sendNotification. Tapping the
 * notification restarts MainActivity's task and hands it the id as the "notificationId" extra.
 * Every notification uses the same id, so a new push replaces the one shown before.
 */
package fic.pt24kitchen.app.utils.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.IntentCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import fic.pt24kitchen.app.MainActivity;
import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.utils.AppManager;

/**
 * _GcmListenerService extends GcmListenerService to handle push notifications to the device.
 */
public class _GcmListenerService extends GcmListenerService {

    private static final String TAG = "GcmListenerService";
    /**
     * Passed to every notify call, so at most one notification from this service is visible at a
     * time.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // getString returns null when a key is absent, and that null reaches the notification text
        // and extra unchanged.
        String message = data.getString("message");
        String id = data.getString("notification_id");
        Log.e(TAG, "id: " + id);
        Log.e(TAG, "Message: " + message);
        sendNotification(message, id);
    }

    // Creates a notification when the push is received.
    private void sendNotification(String msg, String id) {
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ComponentName cn = i.getComponent();
        // Only the component of i is used; the returned intent has its own new-task and clear-task
        // flags, so opening the notification restarts the activity stack.
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        mainIntent.putExtra("notificationId", id);

        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
        // extras are replaced, so a tap delivers the latest notification id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(AppManager.getContext().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentText(msg);

        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // Vibration and the flags are added after build; auto-cancel removes the notification when
        // it is tapped.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0xFF48CD78;
        // The LED stays on for 1000 ms and off for 4000 ms, one blink every 5 seconds.
        notification.ledOnMS = 1000;
        notification.ledOffMS = 4000;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
}
