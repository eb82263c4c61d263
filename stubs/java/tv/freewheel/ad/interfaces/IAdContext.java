// Stand-in for the FreeWheel ad SDK's IAdContext (SDK not served).
package tv.freewheel.ad.interfaces;

import android.app.Activity;
import android.widget.FrameLayout;
import java.util.List;

public interface IAdContext {
	IConstants getConstants();

	void setProfile(String playerProfile, String defaultTemporalSlotProfile, String defaultVideoPlayerSlotProfile, String defaultSiteSectionSlotProfile);

	void addKeyValue(String key, String value);

	void setSiteSection(String id, int pageViewRandom, int networkId, int idType, int fallbackId);

	void addSiteSectionNonTemporalSlot(String customId, String adUnit, int width, int height, String slotProfile, boolean acceptCompanion, String initialAdOption, String compatibleDimensions);

	void setVideoAsset(String id, double duration, String location, int autoPlayType, int videoPlayRandom, int networkId, int idType, int fallbackId, int durationType);

	void setActivity(Activity activity);

	void registerVideoDisplayBase(FrameLayout base);

	void addEventListener(String eventType, IEventListener listener);

	void submitRequest(double timeoutSeconds);

	List<ISlot> getSlotsByTimePositionClass(int timePositionClass);

	ISlot getSlotByCustomId(String customId);

	void setActivityState(String state);

	void setVideoState(String state);

	void dispose();
}
