// Stand-in for the FreeWheel ad SDK's ad context (SDK not served): each request completes successfully on the main looper and no slots are served.
package tv.freewheel.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

class AdContext implements IAdContext {
	static final IConstants CONSTANTS = new Constants();

	private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
	private boolean disposed;

	@Override
	public IConstants getConstants() {
		return CONSTANTS;
	}

	@Override
	public void setProfile(String playerProfile, String defaultTemporalSlotProfile, String defaultVideoPlayerSlotProfile, String defaultSiteSectionSlotProfile) {}

	@Override
	public void addKeyValue(String key, String value) {}

	@Override
	public void setSiteSection(String id, int pageViewRandom, int networkId, int idType, int fallbackId) {}

	@Override
	public void addSiteSectionNonTemporalSlot(String customId, String adUnit, int width, int height, String slotProfile, boolean acceptCompanion, String initialAdOption, String compatibleDimensions) {}

	@Override
	public void setVideoAsset(String id, double duration, String location, int autoPlayType, int videoPlayRandom, int networkId, int idType, int fallbackId, int durationType) {}

	@Override
	public void setActivity(Activity activity) {}

	@Override
	public void registerVideoDisplayBase(FrameLayout base) {}

	@Override
	public synchronized void addEventListener(String eventType, IEventListener listener) {
		List<IEventListener> list = listeners.get(eventType);
		if (list == null) {
			list = new ArrayList<IEventListener>();
			listeners.put(eventType, list);
		}
		list.add(listener);
	}

	@Override
	public void submitRequest(double timeoutSeconds) {
		final String type = CONSTANTS.EVENT_REQUEST_COMPLETE();
		final HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(CONSTANTS.INFO_KEY_SUCCESS(), "true");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dispatch(new Event(type, data));
			}
		});
	}

	private void dispatch(IEvent event) {
		List<IEventListener> targets;
		synchronized (this) {
			if (disposed) return;
			List<IEventListener> list = listeners.get(event.getType());
			if (list == null) return;
			targets = new ArrayList<IEventListener>(list);
		}
		for (IEventListener l : targets) {
			synchronized (this) {
				if (disposed) return;
			}
			l.run(event);
		}
	}

	@Override
	public List<ISlot> getSlotsByTimePositionClass(int timePositionClass) {
		return new ArrayList<ISlot>();
	}

	@Override
	public ISlot getSlotByCustomId(String customId) {
		return null;
	}

	@Override
	public void setActivityState(String state) {}

	@Override
	public void setVideoState(String state) {}

	@Override
	public synchronized void dispose() {
		disposed = true;
		listeners.clear();
	}

	private static final class Event implements IEvent {
		private final String type;
		private final HashMap<String, Object> data;

		Event(String type, HashMap<String, Object> data) {
			this.type = type;
			this.data = data;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public HashMap<String, Object> getData() {
			return data;
		}
	}

	private static final class Constants implements IConstants {
		public String EVENT_REQUEST_COMPLETE() { return "requestComplete"; }
		public String EVENT_SLOT_STARTED() { return "slotStarted"; }
		public String EVENT_SLOT_ENDED() { return "slotEnded"; }
		public String EVENT_AD_IMPRESSION() { return "adImpression"; }
		public String EVENT_REQUEST_CONTENT_VIDEO_RESUME() { return "requestContentVideoResume"; }
		public String INFO_KEY_SUCCESS() { return "success"; }
		public String INFO_KEY_CUSTOM_ID() { return "customId"; }
		public String ACTIVITY_STATE_START() { return "start"; }
		public String ACTIVITY_STATE_STOP() { return "stop"; }
		public String ACTIVITY_STATE_RESTART() { return "restart"; }
		public String ACTIVITY_STATE_RESUME() { return "resume"; }
		public String ACTIVITY_STATE_PAUSE() { return "pause"; }
		public String VIDEO_STATE_PLAYING() { return "playing"; }
		public String VIDEO_STATE_PAUSED() { return "paused"; }
		public String VIDEO_STATE_COMPLETED() { return "completed"; }
		public int TIME_POSITION_CLASS_PREROLL() { return 1; }
		public int TIME_POSITION_CLASS_POSTROLL() { return 3; }
		public int TIME_POSITION_CLASS_DISPLAY() { return 4; }
		public int ID_TYPE_CUSTOM() { return 1; }
		public int VIDEO_ASSET_AUTO_PLAY_TYPE_ATTENDED() { return 1; }
		public int VIDEO_ASSET_DURATION_TYPE_EXACT() { return 1; }
	}
}
