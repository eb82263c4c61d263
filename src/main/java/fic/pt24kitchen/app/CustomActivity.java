/*
 * Base activity whose showCountryDialog shows a CountryDialogFragment under one fixed tag, so any
 * subclass can open the country picker the same way.
 */
package fic.pt24kitchen.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import fic.pt24kitchen.app.fragments.CountryDialogFragment;

/**
 * Base of every activity.
 */
public class CustomActivity extends SherlockFragmentActivity {

	private static final String COUNTRY_DIALOG_TAG = "COUNTRY_DIALOG_TAG";

	public void showCountryDialog() {
		new CountryDialogFragment().show(getSupportFragmentManager(), COUNTRY_DIALOG_TAG);
	}
}
