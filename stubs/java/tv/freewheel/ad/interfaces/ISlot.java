// Stand-in for the FreeWheel ad SDK's ISlot (SDK not served).
package tv.freewheel.ad.interfaces;

import android.view.View;

public interface ISlot {
	String getCustomId();

	int getTimePositionClass();

	int getWidth();

	int getHeight();

	View getBase();

	void play();

	void stop();

	double getTotalDuration();

	double getPlayheadTime();
}
