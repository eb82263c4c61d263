// Stand-in for Google Play services' AdvertisingIdClient (not served without the Play services SDK); a device that has the services.
// The id is a random UUID made once per install and kept in SharedPreferences "gms_stand_in".
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final Object LOCK = new Object();

	public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		synchronized (LOCK) {
			SharedPreferences prefs = context.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
			String id = prefs.getString("advertising_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("advertising_id", id).commit();
			}
			return new Info(id, false);
		}
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
