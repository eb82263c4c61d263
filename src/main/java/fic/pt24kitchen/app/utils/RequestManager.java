/*
 * Creates the Volley request queue on the first init call, tied to the application context, and
 * later calls to init leave it as it is. getRequestQueue returns null until init has run.
 */
package fic.pt24kitchen.app.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app.
 */
public class RequestManager {

	private static RequestQueue mRequestQueue;

	public static void init(Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
