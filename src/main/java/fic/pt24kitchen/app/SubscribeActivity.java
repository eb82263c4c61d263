/*
 * Phone screen for the subscribe page. It rereads the flavor flags into AppConstants, then shows
 * the GDPR or the plain subscribe fragment depending on isGDPREnabled. While started, it opens
 * PrivacyActivity whenever a privacy event arrives on the bus.
 */
package fic.pt24kitchen.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.otto.Subscribe;

import fic.pt24kitchen.app.fragments.SubscribeFragment;
import fic.pt24kitchen.app.fragments.SubscribeGDPRFragment;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.BusProvider;
import fic.pt24kitchen.events.ShowPrivacyEvent;

@SuppressWarnings("deprecation")
public class SubscribeActivity extends CustomActivity {

	private SherlockFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flags are set here before the fragment choice below, so that choice follows this
		// build's resources whatever AppConstants held before.
		AppConstants.isNewsletterEnabled = getResources().getBoolean(R.bool.isNewsletterEnabled);
		AppConstants.isGDPREnabled = getResources().getBoolean(R.bool.isGDPREnabled);
		AppConstants.isMarketingOptionEnabled = getResources().getBoolean(R.bool.isMarketingOptionEnabled);
		AppConstants.isConsentManagementEnabled = getResources().getBoolean(R.bool.isConsentManagementEnabled);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getSupportActionBar().setTitle(getString(R.string.about_24kitchen));
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_subscribe);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			if(AppConstants.isGDPREnabled){
				mFragment = new SubscribeGDPRFragment();
			}
			else{
				mFragment = new SubscribeFragment();
			}
			ft.replace(R.id.detailsLayout, mFragment);
			ft.commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so privacy events are handled only while
		// this screen is started.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Unlike MainActivity, no tablet check is made here: PrivacyActivity is always launched.
	 */
	@Subscribe public void onShowPrivacyEvent(ShowPrivacyEvent event) {
		Intent i = new Intent(this, PrivacyActivity.class);
		startActivity(i);
	}
}
