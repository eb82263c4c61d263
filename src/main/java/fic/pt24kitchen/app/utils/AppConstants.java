/*
 * Shared settings read across the app: environment flags, request keys, push-notification
 * endpoints, ad parameters, runtime feature switches and default values.
 */
package fic.pt24kitchen.app.utils;

public class AppConstants {

    public final static boolean IS_DEVELOPMENT = false;
    /**
     * Width over height of a 240x158 thumbnail: 240/158 ≈ 1.52.
     */
    public final static double IMAGE_RATIO = 1.52;// 240x158 thumb
    public class Day {
        public static final int HIDE = -2;
        public static final int TODAY = -1;
    }

    /**
     * Returned by AppManager.getPushNotificationsDeviceId when no device id has been stored.
     */
    public static final int INVALID_ID = -2;
    public static final String KEY_DEVICE = "mobile";
    public static final String KEY_SECTION = "section";
    public final static String KEY_PLATFORM_PHONE = "android_phone";
    public final static String KEY_PLATFORM_TABLET = "android_tablet";
    public final static String KEY_PRODUCT = "24kitchen";

    // Enable/Disable Push Notifications
    public final static int GCM_PUSH_ENABLED = 1;

    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public final static int GCM_APP_ID = 15;
    public final static String INTENT_KEY_PUSH_NOTIFICATION_ID = "notificationId";
    public final static String SHARED_KEY_PUSH_NOTIFICATION_DEVICE_ID = "push_notification_device_id";
    /**
     * Not final; the three URLs below are concatenated from it once, at class initialisation, so
     * reassigning it later leaves them unchanged. Each %s marks where a formatted value goes.
     */
    public static String NOTIFICATION_BASE_URL = "http://push.example/api/";
    public static String NOTIFICATION_REGISTER_URL = NOTIFICATION_BASE_URL + "devices/android";
    public static String NOTIFICATION_OPEN_URL = NOTIFICATION_BASE_URL + "messages/%s/open";
    public static String NOTIFICATION_UPDATE_URL = NOTIFICATION_BASE_URL + "devices/android/%s";


    public static final String COMSCORE_NS_SITE = "mainsite";

    // Ad Parameters
    public static final String AD_SERVER_URL = "6021c.v.fwmrm.net";
    public static final String AD_PLAYER_PROFILE = "YOUR_AD_PLAYER_PROFILE";
    public static final int AD_NETWORK_ID = 0; // FreeWheel network id
    public static final String AD_VIDEO_ASSET_ID = "dOMsmAek";
    // Ad Parameters

    public static final boolean usesStagingUrls = false;
    /**
     * Mutable switches, all false by default, that other code can change at runtime.
     */
    public static boolean isNewsletterEnabled = false;
    public static boolean isGDPREnabled = false;
    public static boolean isMarketingOptionEnabled = false;
    public static boolean isConsentManagementEnabled = false;


    public static final String DEFAULT_COUNTRY_CODE = "pt";
    /**
     * Used by RecipeLoader as the initial capacity of its recipe list.
     */
    public static final int DEFAULT_LIMIT = 6;

}
