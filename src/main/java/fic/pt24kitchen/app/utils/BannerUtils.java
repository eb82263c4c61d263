/*
 * Static helpers for sizing a banner view: read its configured size in dp, compute a width-based
 * scale ratio, and apply that ratio by scaling the view from its corner.
 */
package fic.pt24kitchen.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

import fic.pt24kitchen.app.R;

public class BannerUtils {

    /**
     * Setting the pivot to the top-left corner keeps the view anchored there, so scaling grows it
     * only rightward and downward.
     */
    public static void rescaleBanner(View adView, float scale) {
        ViewHelper.setPivotX(adView, 0);
        ViewHelper.setPivotY(adView, 0);
        ViewHelper.setScaleX(adView, scale);
        ViewHelper.setScaleY(adView, scale);
    }

    public static int getAdHeight(Context context) {
        Resources r = context.getResources();
        float px = r.getDimension(R.dimen.banner_ad_height);
        // Dividing pixels by density gives dp, truncated; for example 100px at density 2.0 gives
        // 50.
        return (int) (px / r.getDisplayMetrics().density);
    }

    public static int getAdWidth(Context context) {
        Resources r = context.getResources();
        float px = r.getDimension(R.dimen.banner_ad_width);
        return (int) (px / r.getDisplayMetrics().density);
    }

    public static int getResizedBannerHeightForPhone(int adWidthPx) {
        return (int) (adWidthPx / 1.86f);
    }

    /**
     * For a 1080 screen and a 320 by 50 banner, the ratio is 3.375 and the height is 168.75,
     * truncated to 168.
     */
    public static int getResizedBannerHeight(int screenWidthPx, int adWidthPx, int adHeightPx) {
        float bannerRatio = getResizedBannerRatio(screenWidthPx, adWidthPx);
        return (int) (adHeightPx * bannerRatio);
    }

    public static float getResizedBannerRatio(int screenWidthPx, int adWidthPx) {
        return screenWidthPx / (float) adWidthPx;
    }

}
