/*
 * Lazily creates one analytics tracker per TrackerName, caches it, and sends screen views and
 * events through it. getTracker builds the shared static map on first use and creates each tracker
 * once from a string resource id. disposeTrackers drops the map, so the next call creates fresh
 * trackers. The public trackEvents overloads reuse the category as the screen name and call the
 * private one. That method sends a screen view, sends an event only when action and label are both
 * non-empty, and then clears the screen name.
 */
package fic.pt24kitchen.app.utils;

import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fic.pt24kitchen.app.R;

import java.util.HashMap;
import java.util.Map;

public class GoogleTracker {

    public enum TrackerName {
        APP_TRACKER, VIDEO_TRACKER
    }

    public static HashMap<TrackerName, Tracker> mTrackers = null;

    public static Tracker getTracker(TrackerName trackerId) {
        if (mTrackers == null) {
            mTrackers = new HashMap<>();
        }
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppManager.getContext());

            Tracker t;
            // Any TrackerName other than APP_TRACKER gets the video tracking id, so a new enum
            // constant would share that id.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(AppManager.getContext().getResources().getString(R.string.track_id));
            } else {
                t = analytics.newTracker(AppManager.getContext().getResources().getString(R.string.video_track_id));
            }
            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }

    public static void disposeTrackers() {
        mTrackers = null;
    }

    public static void trackEvents(TrackerName trackerName, String category, String action, String label, HashMap<Integer, String> dimensionList) {
        trackEvents(trackerName, category, category, action, label, false, dimensionList);
    }

    public static void trackEvents(TrackerName trackerName, String category, String action, String label, boolean newSession, HashMap<Integer, String> dimensionList){
        trackEvents(trackerName, category, category, action, label, newSession, dimensionList);
    }

    private static void trackEvents(TrackerName trackerName, String screenName, String category, String action, String label, boolean newSession, HashMap<Integer, String> dimensionList) {
        // Get tracker.
        Tracker t = getTracker(trackerName);
        // The screen name is set on the shared tracker only for these hits and reset at the end,
        // so it does not carry over into later hits sent through the same tracker.
        t.setScreenName(screenName);

        t.send(new HitBuilders.ScreenViewBuilder().build());

        HitBuilders.EventBuilder eventBuilder = null;
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(label)) {
            eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label);

            // Null entries from buildCustomDimensions are passed through like any other value.
            if (dimensionList != null) {
                for (Map.Entry<Integer, String> entry : dimensionList.entrySet())
                    eventBuilder.setCustomDimension(entry.getKey(), entry.getValue());
            }
            // Event new session
            if(newSession==true){
                eventBuilder.setNewSession();
            }
            t.send(eventBuilder.build());
        }
        // Clear screen name.
        t.setScreenName(null);
    }
}
