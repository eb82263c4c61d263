/*
 * Robolectric tests for the recipe video screen, run against the local KitchenServer, that check
 * which clip the player gets, the order in which ad slots and content play, and the analytics hits
 * logged under the "Analytics" tag. `play` swaps a FakeAds into AppManager's private static
 * adManager field by reflection, and `restoreAdManager` puts the captured manager back after each
 * test. The tests then drive the ad flow by hand. `FakeAds.fire` calls whatever listeners
 * VideoActivity registered, and `complete` calls the player's completion listener as if the
 * content had ended. `tracked` scans the logged hits for one message that holds every given part.
 */
package fic.pt24kitchen.app;

import static fic.pt24kitchen.app.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.AppManager;
import stubserver.KitchenServer;
import tv.freewheel.ad.interfaces.*;

/** The recipe video with its ads, and the analytics it sends. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Test
	public void recipeImageOpensTheVideoThatPlaysTheRedirectedClip() throws Exception {
		// Recipe details and the clip redirect both come from the local stub server, so it must be
		// running before the activity loads anything.
		KitchenServer.start();
		Intent details = new Intent().putExtra(RecipeDetailsActivity.SLUG_EXTRA_KEY, "bacalhau-com-natas")
				.putExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, AppConstants.Day.TODAY);
		RecipeDetailsActivity activity = Robolectric.buildActivity(RecipeDetailsActivity.class, details).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The recipe loads asynchronously, so the pager has no adapter until the load answers;
		// paging before then would do nothing.
		await(() -> pager.getAdapter() != null);
		// Page 3 holds the play-video image; idling the main looper lets the pager create and lay
		// out that page before the search below.
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> image = new ArrayList<View>();
		// The image is found by its content description, which equals the play_video string,
		// rather than by id.
		pager.findViewsWithText(image, activity.getString(R.string.play_video), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The click only records an intent; the next line reads it back from the shadow and builds
		// VideoActivity from it by hand.
		image.get(0).performClick();

		final VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The clip URL is resolved over the network first, so both the player and its path appear
		// some time after setup.
		await(() -> video.videoPlayer != null && path(video) != null);
		assertEquals("http://localhost:8024/clips/vid101.mp4", path(video));
		// The label joins the recipe name, the video title and the video id with " | ".
		assertTrue(tracked(VIDEO, "&ea=Fullscreen", "&el=Bacalhau com natas | Bacalhau com natas no forno | 101"));
		assertTrue(tracked(VIDEO, "&ea=Play", "&el=Bacalhau com natas | Bacalhau com natas no forno | 101"));
	}

	@Test
	public void aClipThatDoesNotRedirectClosesTheScreenWithoutAPlayer() throws Exception {
		// a feed whose clip URL answers without a Location header
		HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// One handler answers every path, including "/clip", with a 200 and the feed body, so the
		// clip request never sees a redirect.
		feed.createContext("/", x -> {
			// The port is read inside the handler, after `start`, because binding to port 0 picks
			// a free port only then.
			byte[] body = ("<feed><entry><content url=\"http://localhost:" + feed.getAddress().getPort() + "/clip\"/></entry></feed>").getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		feed.start();
		try {
			// BASE_URL_KEY points the activity at this throwaway server instead of its usual feed.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
					.putExtra(VideoActivity.BASE_URL_KEY, "http://localhost:" + feed.getAddress().getPort() + "/feed/").putExtra(VideoActivity.VIDEO_ID_KEY, "vid102");
			final VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
			// Without a redirect target the activity finishes itself, and the player is never
			// created.
			await(() -> a.isFinishing());
			assertNull(a.videoPlayer);
		} finally {
			// Stopping in `finally` frees the port even when an assertion above fails.
			feed.stop(0);
		}
	}

	@Test
	public void appScreensSendTheirViewsThroughTheAnalyticsStandIn() {
		// The country code is set before either screen starts, since the screens read it during
		// setup.
		AndroidUtils.setCountryCode(RuntimeEnvironment.getApplication(), "pt");
		Robolectric.buildActivity(SubscribeActivity.class).setup();
		Robolectric.buildActivity(MyRecipesActivity.class).setup();
		assertTrue(tracked("UA-0000000-1 About {&t=screenview}"));
		assertTrue(tracked("UA-0000000-1 My recipes {&t=screenview}"));
	}

	@Test
	public void prerollsThenContentThenPostrollThenTheScreenCloses() throws Exception {
		// Ids starting with "pre" become prerolls and the rest postrolls (see
		// `getTimePositionClass`), so this gives two prerolls and one postroll.
		FakeAds ads = new FakeAds("pre1", "pre2", "post1");
		VideoActivity a = play(ads);
		// Only the request has gone out, because no slot plays until the request-complete event is
		// fired.
		assertEquals(Arrays.asList("request"), ads.log);
		// before the content plays, a touch starts the player and the next one pauses it
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		a.videoPlayer.player.dispatchTouchEvent(touch);
		a.videoPlayer.player.dispatchTouchEvent(touch);
		assertTrue(tracked(VIDEO, "&ea=Pause"));
		// A successful request completion makes the activity play the first preroll only; pre2
		// waits for pre1 to end.
		ads.fire(c.EVENT_REQUEST_COMPLETE(), c.INFO_KEY_SUCCESS(), "true");
		assertEquals(Arrays.asList("request", "pre1"), ads.log);
		TextView timer = (TextView) a.findViewById(R.id.timerTextView);
		assertTrue(timer.isShown());
		// The timer text comes from the slot's `getTotalDuration`, which FakeAds fixes at 30.
		assertEquals("Ad: 30 seconds", timer.getText().toString());
		// No content path has been set while a preroll is on.
		assertNull(path(a));
		// Ending pre1 starts pre2, and ending pre2, the last preroll, hands over to the content,
		// which then gets CLIP as its path.
		ads.fire(c.EVENT_SLOT_ENDED(), c.INFO_KEY_CUSTOM_ID(), "pre1");
		ads.fire(c.EVENT_SLOT_ENDED(), c.INFO_KEY_CUSTOM_ID(), "pre2");
		assertEquals(Arrays.asList("request", "pre1", "pre2"), ads.log);
		assertEquals(CLIP, path(a));
		assertTrue(a.videoPlayer.player.isShown());

		// The end of the content logs the End hit and starts the postroll instead of closing the
		// screen.
		complete(a);
		assertTrue(tracked(VIDEO, "&ea=End"));
		assertEquals(Arrays.asList("request", "pre1", "pre2", "post1"), ads.log);
		assertFalse(a.isFinishing());
		// The screen closes only once the postroll slot reports its end.
		ads.fire(c.EVENT_SLOT_ENDED(), c.INFO_KEY_CUSTOM_ID(), "post1");
		assertTrue(a.isFinishing());
	}

	@Test
	public void failedAdRequestOrPurchasePlaysTheContentAtOnce() throws Exception {
		FakeAds ads = new FakeAds("post1");
		VideoActivity a = play(ads);
		// A failed request skips the prerolls and sets the content path at once; the postroll is
		// not played either, so completion closes the screen straight away.
		ads.fire(c.EVENT_REQUEST_COMPLETE(), c.INFO_KEY_SUCCESS(), "false");
		assertEquals(CLIP, path(a));
		complete(a);
		assertTrue(a.isFinishing());

		// With PURCHASE_KEY set, the activity plays the content without even submitting an ad
		// request, so the new FakeAds log stays empty.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PURCHASE_KEY", true).commit();
		ads = new FakeAds("pre1", "post1");
		// This second `play` keeps the manager captured by the first one, because `standIn` is
		// already set.
		a = play(ads);
		assertEquals(CLIP, path(a));
		complete(a);
		assertTrue(a.isFinishing());
		assertEquals(new ArrayList<String>(), ads.log);
	}

	/** Whether one hit sent through the analytics stand-in has all these parts. */
	private static boolean tracked(String... parts) {
		// Each log entry under the "Analytics" tag is one hit; a match needs every part inside the
		// same message, not spread over several hits.
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) {
			int found = 0;
			for (String part : parts) {
				found += hit.msg.contains(part) ? 1 : 0;
			}
			// With no parts given, found and parts.length are both 0, so any logged hit at all
			// makes this true.
			if (found == parts.length) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The common prefix of every video hit; tests pair it with action and label fragments.
	 */
	static final String VIDEO = "UA-0000000-2 Video {";
	/**
	 * The path the player is expected to get for vid102, which `play` always requests.
	 */
	static final String CLIP = "http://localhost:8024/clips/vid102.mp4";
	/**
	 * Event names, info keys and time-position classes taken from the real ad manager's context in
	 * `play`; it is null until then, which is why FakeAds slots read it lazily.
	 */
	private IConstants c;
	/**
	 * The manager AppManager held before any swap; it is captured once so a later `play` does not
	 * capture a FakeAds instead.
	 */
	private IAdManager standIn;

	/** Starts the video screen on an ad service that serves the given slots. */
	private VideoActivity play(FakeAds ads) throws Exception {
		KitchenServer.start();
		if (standIn == null) {
			// Captured before the first swap; `restoreAdManager` relies on this value.
			standIn = AppManager.getAdManager();
		}
		// The constants must be read before `setAdManager`, because afterwards `newContext` would
		// return the FakeAds, whose `getConstants` just returns `c`.
		c = standIn.newContext().getConstants();
		setAdManager(ads);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra(VideoActivity.VIDEO_ID_KEY, "vid102");
		final VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// The player is created only after setup, so callers would otherwise find `videoPlayer`
		// null.
		await(() -> activity.videoPlayer != null);
		return activity;
	}

	@After
	public void restoreAdManager() throws Exception {
		// Nothing is restored when no test called `play`.
		if (standIn != null) {
			setAdManager(standIn);
		}
	}

	private static void setAdManager(IAdManager manager) throws Exception {
		// The field is private and static, so it is opened by reflection and written with a null
		// target.
		Field f = AppManager.class.getDeclaredField("adManager");
		f.setAccessible(true);
		f.set(null, manager);
	}

	private static String path(VideoActivity a) {
		// The path last set on the player, or null while the ads still hold it back.
		return shadowOf(a.videoPlayer.player).getVideoPath();
	}

	private static void complete(VideoActivity a) {
		// Calls the registered completion listener with a null player, as if the content had
		// reached its end.
		shadowOf(a.videoPlayer.player).getOnCompletionListener().onCompletion(null);
	}

	/** An ad service with the stand-in's constants: it logs requests and played slots; the test ends them. */
	class FakeAds implements IAdManager, IAdContext {
		/**
		 * Slots keep the order given to the constructor, and `getSlotsByTimePositionClass` returns
		 * them in that order.
		 */
		final List<ISlot> slots = new ArrayList<ISlot>();
		/**
		 * "request" is added per `submitRequest` and a slot id per slot `play`, so the list shows
		 * the exact order in which the activity asked for things.
		 */
		final List<String> log = new ArrayList<String>();
		/**
		 * Listeners grouped by event type, filled by `addEventListener`.
		 */
		final HashMap<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();

		FakeAds(String... ids) {
			for (final String id : ids) {
				slots.add(new ISlot() {
					public String getCustomId() { return id; }
					public int getTimePositionClass() { return id.startsWith("pre") ? c.TIME_POSITION_CLASS_PREROLL() : c.TIME_POSITION_CLASS_POSTROLL(); }
					public int getWidth() { return 0; }
					public int getHeight() { return 0; }
					public View getBase() { return null; }
					// Playing a slot logs its id and fires SLOT_STARTED with the slot's custom id,
					// the way a real slot reports its start.
					public void play() { log.add(id); fire(c.EVENT_SLOT_STARTED(), c.INFO_KEY_CUSTOM_ID(), id); }
					public void stop() {}
					public double getTotalDuration() { return 30; }
					public double getPlayheadTime() { return 0; }
				});
			}
		}

		void fire(final String type, String key, Object value) {
			final HashMap<String, Object> data = new HashMap<String, Object>();
			data.put(key, value);
			// Iterating over a copy means a listener can register another one during the call
			// without a ConcurrentModificationException; an event type with no listeners does
			// nothing.
			for (IEventListener l : new ArrayList<IEventListener>(listeners.getOrDefault(type, new ArrayList<IEventListener>()))) {
				l.run(new IEvent() {
					public String getType() { return type; }
					public HashMap<String, Object> getData() { return data; }
				});
			}
		}

		public void setServer(String url) {}
		public void setNetwork(int networkId) {}
		/**
		 * The same object serves as both manager and context, so listeners and slots the activity
		 * sets on the context land here.
		 */
		public IAdContext newContext() { return this; }
		public IConstants getConstants() { return c; }
		public void setProfile(String a, String b, String d, String e) {}
		public void addKeyValue(String key, String value) {}
		public void setSiteSection(String id, int r, int n, int t, int f) {}
		public void addSiteSectionNonTemporalSlot(String a, String b, int w, int h, String p, boolean x, String o, String d) {}
		public void setVideoAsset(String id, double d, String l, int a, int r, int n, int t, int f, int dt) {}
		public void setActivity(Activity activity) {}
		public void registerVideoDisplayBase(FrameLayout base) {}
		public void addEventListener(String type, IEventListener l) { listeners.computeIfAbsent(type, k -> new ArrayList<IEventListener>()).add(l); }
		/**
		 * Only logs the request; its completion is fired later by the test.
		 */
		public void submitRequest(double timeout) { log.add("request"); }
		public List<ISlot> getSlotsByTimePositionClass(int position) {
			List<ISlot> list = new ArrayList<ISlot>();
			for (ISlot s : slots) if (s.getTimePositionClass() == position) list.add(s);
			return list;
		}
		public ISlot getSlotByCustomId(String id) {
			// Returns null for an unknown id.
			for (ISlot s : slots) if (s.getCustomId().equals(id)) return s;
			return null;
		}
		public void setActivityState(String state) {}
		public void setVideoState(String state) {}
		public void dispose() {}
	}
}
