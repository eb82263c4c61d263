// Stand-in for the FreeWheel ad SDK's IAdManager (SDK not served).
package tv.freewheel.ad.interfaces;

public interface IAdManager {
	void setServer(String url);

	void setNetwork(int networkId);

	IAdContext newContext();
}
