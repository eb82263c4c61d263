/*
 * Shows a dialog in which the user picks a country from a number picker and saves its code through
 * AndroidUtils. onCreateView fills the picker from two string arrays matched by index and
 * preselects the stored code. Cancel keeps the current state. Set saves the chosen code, calls
 * AppLogic.removePurchase, restarts MainActivity and finishes the host activity. Both cancel and
 * onDestroyView store "pt" when no code exists, so leaving the dialog always leaves a code set.
 */
package fic.pt24kitchen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;

import fic.pt24kitchen.app.MainActivity;
import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.utils.AndroidUtils;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Country Dialog Fragment
 * 
 * Fragment that contains all info that is shown in the dialog
 */
public class CountryDialogFragment extends SherlockDialogFragment {

	/**
	 * called before the view is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSherlockActivity() == null) {
			dismiss(); // weird case
		}
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Dialog);
	}

	/**
	 * called when the fragment starts
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// The dialog window is sized from dimension resources only when getDialog is non-null,
			// since a fragment embedded without a dialog has none.
			int width = getResources().getDimensionPixelSize(R.dimen.country_dialog_width);
			int height = getResources().getDimensionPixelSize(R.dimen.country_dialog_height);
			getDialog().getWindow().setLayout(width, height);
			getDialog().getWindow().setTitleColor(getResources().getColor(R.color.abs__holo_blue_light));
			getDialog().getWindow().setBackgroundDrawableResource(R.drawable.abs__ab_solid_dark_holo);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.select_country));
		// countries and countryCodes are parallel arrays: the picker shows names and its value is
		// used as an index into countryCodes.
		final String[] countries = getResources().getStringArray(R.array.countries_array);
		final String[] countryCodes = getResources().getStringArray(R.array.country_codes_array);
		View v = inflater.inflate(R.layout.fragment_country_dialog, container, false);

		final NumberPicker countryPicker = (NumberPicker) v.findViewById(R.id.countryPicker);
		countryPicker.setMinValue(0);
		countryPicker.setMaxValue(countries.length - 1);
		countryPicker.setDisplayedValues(countries);
		// Falls back to index 0 when no code is stored or the stored code is not in countryCodes;
		// a code equal to countryCodes[3] selects 3.
		int countryPos = 0;
		final String countryCode = AndroidUtils.getCountryCode(getSherlockActivity().getApplicationContext());
		if (countryCode != null) {
			for (int i = 0; i < countryCodes.length; i++) {
				if (countryCode.equals(countryCodes[i])) {
					countryPos = i;
					break;
				}
			}
		}
		countryPicker.setValue(countryPos);

		Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// countryCode was read when the view was built, so an existing choice is never
				// overwritten by the default.
				if (countryCode == null) {
					AndroidUtils.setCountryCode(getSherlockActivity().getApplicationContext(), "pt");
				}
				dismiss();
			}
		});

		Button setButton = (Button) v.findViewById(R.id.setButton);
		setButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AndroidUtils.setCountryCode(getSherlockActivity().getApplicationContext(), countryCodes[countryPicker.getValue()]);
				AppLogic.removePurchase(getSherlockActivity().getApplicationContext());

				Intent myIntent = new Intent(getSherlockActivity(), MainActivity.class);
				// CLEAR_TOP removes activities above an existing MainActivity instance, and the
				// host is then finished.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getSherlockActivity().startActivity(myIntent);
				getSherlockActivity().finish();
				dismiss();
			}
		});

		return v;
	}

	/**
	 * Called when the fragment's view is being destroyed; falls back to the
	 * default country if none was chosen
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Read again rather than reusing the value from onCreateView, so a code written by either
		// button is seen; null here means the dialog closed without any code chosen.
		String countryCode = AndroidUtils.getCountryCode(getSherlockActivity().getApplicationContext());
		if (countryCode == null) {
			AndroidUtils.setCountryCode(getSherlockActivity().getApplicationContext(), "pt");
		}

	}

}
