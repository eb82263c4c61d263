/*
 * Process-wide holder created by init: it keeps one Context and a FreeWheel IAdManager and exposes
 * static accessors. Billing state, price and advertisement id are held in memory only and reset
 * with the process. The push device id and GCM registration id are stored in default shared
 * preferences, and the registration id is saved with the app's versionCode and treated as absent
 * after an update. init must run before any other accessor, because they dereference the singleton
 * or its context.
 */
package fic.pt24kitchen.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import tv.freewheel.ad.AdManager;
import tv.freewheel.ad.interfaces.IAdManager;

public class AppManager {

    /**
     * Set once by init; the static accessors read through it.
     */
    private static AppManager instance;

    private boolean billingSetupDone = false;
    private String price;

    /**
     * Static and separate from instance, but created in the same init call.
     */
    private static IAdManager adManager;

    private String advertisementId;

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * The Context from the first init call; later init calls do not replace it.
     */
    private Context context;
    private AppManager(Context context) {
        this.context = context;
    }

    /**
     * Repeated calls keep the first instance and ad manager.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppManager(context);
        }
        if (adManager == null) {
            adManager = AdManager.getInstance(context);
        }
    }

    public static void setBillingSetupDone(boolean state) {
        instance.billingSetupDone = state;
    }

    public static boolean getBillingSetupDone() {
        return instance.billingSetupDone;
    }

    public static void setPrice(String price) {
        instance.price = price;
    }
    public static String getPrice() {
        return instance.price;
    }

    public static void setAdvertisementId(String id) {
        instance.advertisementId = id;
    }

    public static String getAdvertisementId() {
        return instance.advertisementId;
    }

    public static Context getContext(){
        return instance.context;
    }

    public static IAdManager getAdManager() {
        return adManager;
    }

    public static void setPushNotificationsDeviceId(int deviceId) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(AppConstants.SHARED_KEY_PUSH_NOTIFICATION_DEVICE_ID, deviceId);
        // apply writes to storage asynchronously, while reads through the preferences see the
        // value at once.
        editor.apply();
    }

    public static int getPushNotificationsDeviceId() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to INVALID_ID (-2) when nothing has been stored.
        return sharedPrefs.getInt(AppConstants.SHARED_KEY_PUSH_NOTIFICATION_DEVICE_ID, AppConstants.INVALID_ID);
    }

    public static void setGCMRegistrationId(String GCMRegistrationId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int appVersion = getAppVersionCode();

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, GCMRegistrationId);
        // Records the versionCode the id belongs to, which getGCMRegistrationId checks.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    public static String getGCMRegistrationId() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode();
        // Example: an id saved under versionCode 12 with the app now at 13 returns an empty
        // string. A missing version reads as Integer.MIN_VALUE, so an id stored without a version
        // counts as stale.
        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package; a NameNotFoundException is rethrown
     * unchecked.
     */
    public static int getAppVersionCode() {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same lookup as getAppVersionCode, returning the display versionName.
     */
    public static String getAppVersionName() {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
