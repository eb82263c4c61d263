// Stand-in for Google Play services' ConnectionResult (not served without the Play services SDK); a device that has the services.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
