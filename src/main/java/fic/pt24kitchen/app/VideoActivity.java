/*
 * Plays one recipe video full screen, with ads around it. onCreate builds a feed address from the
 * extras (the base URL, or the video_base_url resource when none is given, followed by the video
 * id) and fetches it as XML. loadVideoCallback takes the url attribute of the first content tag,
 * and setupVideo resolves that address to its redirect target off the main thread. initUi then
 * builds the ad context and the player for that target. The ad context is told of each later
 * lifecycle change, and onComplete and videoCompleted leave the screen once the content and all
 * ads are done.
 */
package fic.pt24kitchen.app;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.interfaces.VideoPlayerInterface;
import fic.pt24kitchen.app.utils.AppManager;
import fic.pt24kitchen.app.utils.GoogleTracker;
import fic.pt24kitchen.app.views.CustomVideoView;
import fic.pt24kitchen.app.views.VideoPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

public class VideoActivity extends CustomActivity implements
		CustomVideoView.CompleteCallback, VideoPlayerInterface {

	public static final String VIDEO_ID_KEY = "videoId";
	public static final String CLIP_TITLE_KEY = "clipTitle";
	public static final String RECIPE_NAME_KEY = "recipeName";
	public static final String RECIPE_ID_KEY = "recipeId";
	public static final String BASE_URL_KEY = "baseURL";
	public static final String SLUG_RECIPE = "slugRecipe";
	public static final String FIRST_TIME_KEY = "firstTime";
	/**
	 * Read together with isAdStarted when the redirect target arrives: if either is true then, the
	 * screen closes instead of building the player.
	 */
	protected boolean isAdPlaying;
	protected boolean isAdStarted;
	protected VideoPlayer videoPlayer;
	protected boolean contentStarted = false;
	protected FrameLayout videoHolder;
	protected FrameLayout adsHolder;
	private ProgressBar mProgressBar;
	private AQuery mAQuery;
	private String mBaseUrl;
	private String mVideoId;
	private String clipTitle;
	/**
	 * The feed address built in onCreate, not the playable stream; the stream address comes from
	 * the feed and its redirect.
	 */
	private String mVideoUrl;
	private String recipeName;
	private String recipeId;
	private String recipeSlug;
	private IConstants fwConstants;
	/**
	 * Stays null until initUi runs setupAdContext, which is why every lifecycle method checks it
	 * before reporting a state.
	 */
	private IAdContext fwContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		setContentView(R.layout.activity_video);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			recipeName = bundle.getString(RECIPE_NAME_KEY);
			mVideoId = bundle.getString(VIDEO_ID_KEY);
			clipTitle = bundle.getString(CLIP_TITLE_KEY);
			recipeId = bundle.getString(RECIPE_ID_KEY);
			recipeSlug = bundle.getString(SLUG_RECIPE);
			if (bundle.containsKey(BASE_URL_KEY)) {
				mBaseUrl = bundle.getString(BASE_URL_KEY);
			}
		}
		mAQuery = new AQuery(this);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// With no base URL the resource prefix is used, so a prefix "B" and video id "42" give
		// "B42"; a given base URL replaces the prefix the same way.
		mVideoUrl = TextUtils.isEmpty(mBaseUrl) ? getString(R.string.video_base_url)
				+ mVideoId
				: mBaseUrl + mVideoId;

		// The label is the track_video_pattern resource filled with recipe name, clip title,
		// recipe id and an empty fourth value, the same label every player event below uses.
		GoogleTracker.trackEvents(GoogleTracker.TrackerName.VIDEO_TRACKER,
				getString(R.string.category_video),
				getString(R.string.video_fullscreen_event), getString(
						R.string.track_video_pattern, recipeName,
						clipTitle, recipeId, ""), null);
		loadVideo(mVideoUrl);
	}

	/**
	 * Initialize all the UI elements
	 */
	protected void initUi(String videoUrl) {
		videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
		adsHolder = (FrameLayout) findViewById(R.id.adsHolder);
		// A fresh ad context is made on every call, even when the player already exists.
		setupAdContext();
		// The activity listens to the player for both the completion callback and the ad listener,
		// so onComplete and videoCompleted below are driven by it.
		if (videoPlayer == null) {
			videoPlayer = new VideoPlayer(this, fwContext, adsHolder, videoUrl);
			videoPlayer.setListener(this);
			videoPlayer.setCompletionCallback(this);
			videoPlayer.setPlayerStateListener(new CustomVideoView.PlayerStateInterface() {

				@Override
				public void onStart() {
					GoogleTracker.trackEvents(
							GoogleTracker.TrackerName.VIDEO_TRACKER,
							getString(R.string.category_video),
							getString(R.string.video_play_event),
							getString(R.string.track_video_pattern,
									recipeName, clipTitle, recipeId, ""), null);

				}

				@Override
				public void onResume() {

				}

				@Override
				public void onPause() {
					GoogleTracker.trackEvents(
							GoogleTracker.TrackerName.VIDEO_TRACKER,
							getString(R.string.category_video),
							getString(R.string.video_pause_event),
							getString(R.string.track_video_pattern,
									recipeName, clipTitle, recipeId, ""), null);

				}

				// A player error leaves the screen rather than showing a broken player.
				@Override
				public void onError() {
					finish();
				}
			});
		}

		// Nothing is visible until the player is attached to the holder from the layout.
		videoHolder.addView(videoPlayer);
	}

	/**
	 * Math.random() is in [0, 1), so the result is below Integer.MAX_VALUE and never negative. It
	 * serves as a random id for the site section and the video asset.
	 */
	protected int random() {
		return (int) Math.floor(Math.random() * Integer.MAX_VALUE);
	}

	private void setupAdContext() {
		fwContext = AppManager.getAdManager().newContext();
		fwConstants = fwContext.getConstants();

		// submit the network ID (number/account id) and profile ID (trafficking
		// label).
		fwContext.setProfile("YOUR_NETWORK_ID:YOUR_PROFILE_ID", null, null, null);

		// Binds the ad context to this activity, which the state calls in onStart, onPause and the
		// others report on.
		fwContext.setActivity(this);

		IConstants c = fwContext.getConstants();
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// For a tablet this gives "24kitchen_" + the ad_section_country resource +
		// "_mobile_android_tablet_section"; a phone gets "android_phone" in that place.
		String siteSectionId = "24kitchen_"
				+ getString(R.string.ad_section_country) + "_"
				+ "mobile"
				+ "_"
				+ (isTablet ? "android_tablet" : "android_phone")
				+ "_"
				+ "section";
		fwContext.setSiteSection(siteSectionId, random(), 0,
				c.ID_TYPE_CUSTOM(), 0);

		String videoAssetId = "dOMsmAek";
		double duration = 1234;
		String location = null;
		int autoPlay = c.VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED();
		int idType = c.ID_TYPE_CUSTOM();
		int subType = 0;

		// The asset uses attended auto-play and an exact duration type, with a new random custom
		// id on each call.
		fwContext.setVideoAsset(videoAssetId, duration, location, autoPlay,
				random(), 0, idType, subType,
				c.VIDEO_ASSET_DURATION_TYPE_EXACT());

		handleCustomParams(fwContext);

	}

	/**
	 * Adds four key values to the ad request: the advertising id from AppManager, the clip title,
	 * the recipe slug and a fixed "dv".
	 */
	private void handleCustomParams(IAdContext context) {
		context.addKeyValue("_fw_did_google_advertising_id",
				AppManager.getAdvertisementId());
		context.addKeyValue("st", clipTitle);
		context.addKeyValue("rt", recipeSlug);
		context.addKeyValue("dv", "f");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Resolves the content address to its redirect target, with the progress bar shown while the
	 * request runs.
	 */
	private void setupVideo(final String videoURL) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					URL url = new URL(videoURL);
					HttpURLConnection ucon = (HttpURLConnection) url
							.openConnection();
					// Redirects are not followed, so the Location header of the first response is
					// the result; a response without a redirect yields null.
					ucon.setInstanceFollowRedirects(false);
					try {
						return ucon.getHeaderField("Location");
					} finally {
						// Runs after the header has been read, so the returned value is not
						// affected by the disconnect.
						ucon.disconnect();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Both exception paths end here, so a malformed address or a network failure is
				// seen by onPostExecute as null.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					finish();
					return;
				}
				// Runs on the main thread, so the player is built only when no ad has started by
				// the time the redirect arrives.
				if (!isAdPlaying && !isAdStarted) {
					mProgressBar.setVisibility(View.GONE);
					initUi(result);
				} else {
					finish();
				}
			}

		}.execute();

	}

	// Play video based on the url from the video provider
	private void playVideo(String videoURL) {
		mProgressBar.setVisibility(View.GONE);
		// Start playing selected video
		videoPlayer.playContent(videoURL);
	}

	/**
	 * AQuery calls loadVideoCallback by name through a weak handler, so renaming that method
	 * breaks the flow, and the callback is dropped if the activity is no longer held.
	 */
	private void loadVideo(String url) {
		AjaxCallback<XmlPullParser> cb = new AjaxCallback<XmlPullParser>();
		cb.url(url).type(XmlPullParser.class)
				.weakHandler(this, "loadVideoCallback");
		// Sends the platform's http.agent value as the User-Agent header.
		cb.header("User-Agent", System.getProperty("http.agent"));
		mAQuery.ajax(cb);
	}

	public void loadVideoCallback(String url, XmlPullParser xpp, AjaxStatus status) {

		try {
			// A network error returns without parsing and without closing the screen; a null
			// message throws and is handled by the catch below.
			if (status.getMessage().equals(
					getApplicationContext().getString(R.string.network_error))) {
				return;
			}
			int eventType = xpp.getEventType();
			// The loop walks the events in order and stops at the first content tag, so any later
			// content tags are never read.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				String tagName = xpp.getName();
				String attr = null;

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("content".equals(tagName)) {
						attr = xpp.getAttributeValue(null, "url");
						setupVideo(attr);
						// Returning here ends parsing; the redirect lookup carries on
						// asynchronously.
						return;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			// Any failure while reading the status or parsing is reported here instead of thrown,
			// and the screen closes without a player.
			AQUtility.report(e);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (fwContext != null) {
			// notify context of Activity state change
			fwContext.setActivityState(fwConstants.ACTIVITY_STATE_START());
		}

		// This event carries only the category, with no action or label.
		GoogleTracker.trackEvents(GoogleTracker.TrackerName.VIDEO_TRACKER,
				getString(R.string.category_video), null, null, null);

	}

	@Override
	public void onStop() {
		super.onStop();
		if (fwContext != null) {
			// notify context of Activity state change
			fwContext.setActivityState(fwConstants.ACTIVITY_STATE_STOP());
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (fwContext != null) {
			// notify context of Activity state change
			fwContext.setActivityState(fwConstants.ACTIVITY_STATE_RESTART());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player is null when the feed or redirect never produced one.
		if (videoPlayer != null) {
			videoPlayer.destroy();
		}
		if (mProgressBar != null && mProgressBar.isShown()) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (fwContext != null) {
			// notify context of Activity state change
			fwContext.setActivityState(fwConstants.ACTIVITY_STATE_RESUME());
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		if (fwContext != null) {
			// notify context of Activity state change
			fwContext.setActivityState(fwConstants.ACTIVITY_STATE_PAUSE());
		}
	}

	@Override
	public void onComplete() {
		// Setting the flag before the check means leaving now depends only on allAdsComplete.
		videoPlayer.videoCompleted = true;

		if (videoPlayer.allAdsComplete && videoPlayer.videoCompleted) {
			onBackPressed();
		}

		// While content is still playing, the end event is tracked and a postroll is played unless
		// AppLogic reports a purchase.
		if (videoPlayer.isContentPlaying()) {
			GoogleTracker.trackEvents(
					GoogleTracker.TrackerName.VIDEO_TRACKER,
					getString(R.string.category_video),
					getString(R.string.video_end_event),
					getString(R.string.track_video_pattern,
							recipeName, clipTitle, recipeId, ""), null);

			if (!AppLogic.isPurchaseMade(this)){
				videoPlayer.playPostroll();
			}
		}

	}

	@Override
	public void videoCompleted() {
		// Same exit rule as onComplete, for the player's own completion signal.
		if (videoPlayer.allAdsComplete && videoPlayer.videoCompleted) {
			onBackPressed();
		}
	}
}
