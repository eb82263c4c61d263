/*
 * Activity that sets the privacy layout and action bar title, then puts a PrivacyFragment into its
 * detailsLayout container.
 */
package fic.pt24kitchen.app;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fic.pt24kitchen.app.fragments.PrivacyFragment;

public class PrivacyActivity extends CustomActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_privacy);
		getSupportActionBar().setTitle(getString(R.string.privacy_title));

		// Only on a fresh start, because after recreation the fragment manager has already
		// restored the PrivacyFragment, and replacing it would only build a new copy.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.detailsLayout, new PrivacyFragment());
			ft.commit();
		}
	}
}
