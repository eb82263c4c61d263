package fic.pt24kitchen.app.classes;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The purchase is a stored flag; only the store's confirmation may set it.
 */
public class AppLogic {

	private static final String PURCHASE_KEY = "PURCHASE_KEY";

	public static boolean isPurchaseMade(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PURCHASE_KEY, false);
	}

	public static void removePurchase(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PURCHASE_KEY).commit();
	}
}
