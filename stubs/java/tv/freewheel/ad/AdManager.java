// Stand-in for the FreeWheel ad SDK's AdManager (SDK not served): an ad service whose requests complete successfully and serve no ads.
package tv.freewheel.ad;

import android.content.Context;
import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;

public class AdManager implements IAdManager {
	private static AdManager instance;
	private AdManager() {}

	public static synchronized IAdManager getInstance(Context context) {
		if (instance == null) instance = new AdManager();
		return instance;
	}

	@Override
	public void setServer(String url) {}

	@Override
	public void setNetwork(int networkId) {}

	@Override
	public IAdContext newContext() {
		return new AdContext();
	}
}
