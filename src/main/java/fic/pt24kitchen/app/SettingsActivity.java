/*
 * Phone screen that hosts a SettingsFragment under the settings title. It adds the fragment only
 * when there is no saved state, so a restored one is not replaced.
 */
package fic.pt24kitchen.app;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fic.pt24kitchen.app.fragments.SettingsFragment;

@SuppressWarnings("deprecation")
public class SettingsActivity extends CustomActivity { 

	/**
	 * Set only on first creation; stays null after re-creation.
	 */
	private SettingsFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_settings);
		getSupportActionBar().setTitle(getString(R.string.settings));
		
		if (savedInstanceState == null) {

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			mFragment = new SettingsFragment();
			ft.replace(R.id.detailsLayout, mFragment);
			ft.commit();
		}
	}

}
