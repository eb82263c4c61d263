/*
 * Robolectric test that MainActivity in the default phone configuration, with pt as the stored
 * country, lists the five menu labels in order and gives the last list row a footer_image
 * background. While the labels are collected, rows without an itemTextView, such as the header,
 * are skipped.
 */
package fic.pt24kitchen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fic.pt24kitchen.app.utils.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnAPhoneAndListsTheMenu() {
		AndroidUtils.setCountryCode(RuntimeEnvironment.getApplication(), "pt");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ListView listView = (ListView) activity.findViewById(R.id.listView);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			TextView label = (TextView) listView.getChildAt(i).findViewById(R.id.itemTextView);
			if (label != null) {
				items.add(label.getText().toString());
			}
		}
		assertEquals(Arrays.asList("Today", "Last week", "My recipes", "Settings", "About"), items);

		// The ad stand-in serves no banner, so the banner slot falls back to footer_image.
		shadowOf(Looper.getMainLooper()).idle();
		// Calls getView on the adapter directly, so the last row is built fresh even if the
		// ListView has not laid it out.
		View banner = listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
		assertEquals(R.drawable.footer_image, shadowOf(banner.getBackground()).getCreatedFromResId());
	}
}
