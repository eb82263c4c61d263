// Stand-in for Google Play services' GcmListenerService (not served without the Play services SDK).
// On a device Google's receiver delivers messages to it; here tests call onMessageReceived directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {
	public void onMessageReceived(String from, Bundle data) {}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
