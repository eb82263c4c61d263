// Stand-in for Google Play services' GoogleCloudMessaging (not served without the Play services SDK); a device that has the services.
// The registration token is made once per install and kept in SharedPreferences "gms_stand_in".
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final Object LOCK = new Object();
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) throw new IOException("No sender ids given");
		synchronized (LOCK) {
			SharedPreferences prefs = context.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
			String token = prefs.getString("gcm_token", null);
			if (token == null) {
				token = "gcm-" + UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("gcm_token", token).commit();
			}
			return token;
		}
	}
}
