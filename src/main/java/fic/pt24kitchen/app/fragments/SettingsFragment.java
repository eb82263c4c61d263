/*
 * Shows the settings panel, with a button labelled with the country name that AndroidUtils gives
 * for the current country code. Tapping the button asks the hosting activity, which must be a
 * CustomActivity, to open its country dialog. onStart logs a screen event to analytics using the
 * screen_my_recipes string.
 */
package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

import fic.pt24kitchen.app.CustomActivity;
import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.GoogleTracker;

/**
 * Settings fragment, displaying the settings panel.
 */
public final class SettingsFragment extends SherlockFragment {

	private View mParentLayout;
	private Button mCountryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mParentLayout = inflater.inflate(R.layout.fragment_settings, null);
		mCountryButton = (Button) mParentLayout.findViewById(R.id.countryButton);
		// The label is read once, when the view is built.
		mCountryButton.setText(AndroidUtils.getCountryForCountryCode(getActivity()
				.getApplicationContext()));
		mCountryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast throws ClassCastException when the host is not a CustomActivity.
				CustomActivity activity = (CustomActivity) getActivity();
				activity.showCountryDialog();
			}
		});

		return mParentLayout;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics
		GoogleTracker.trackEvents(GoogleTracker.TrackerName.APP_TRACKER,
				getString(R.string.screen_my_recipes), null, null, null);
	}
}
