/*
 * Robolectric tests of choosing a country: the dialog on a first start and how each way out of it
 * stores a code, skipping the dialog when the device language is a listed one, and the settings
 * button that shows the country and reopens the dialog. The dialog helper idles the main looper so
 * that pending fragment transactions finish, then scans the activity's fragments.
 * firstRunAsksForTheCountry resets the stored code to null between its cases, so each new
 * MainActivity starts as a first run.
 */
package fic.pt24kitchen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.classes.MyApplication;
import fic.pt24kitchen.app.fragments.CountryDialogFragment;
import fic.pt24kitchen.app.utils.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Returns null when no CountryDialogFragment is attached, which is how the tests check that
	 * the dialog has closed or never opened.
	 */
	private static CountryDialogFragment dialog(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof CountryDialogFragment) {
				return (CountryDialogFragment) f;
			}
		}
		return null;
	}

	@Test
	public void firstRunAsksForTheCountry() {
		// Cancel, back or an outside touch store pt
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(dialog(main).getDialog().isShowing());
		((Button) dialog(main).getView().findViewById(R.id.cancelButton)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pt", AndroidUtils.getCountryCode(app));
		assertNull(dialog(main));
		AndroidUtils.setCountryCode(app, null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// cancel() takes the dialog's cancel path, the same one back or an outside touch takes,
		// and must also store pt.
		dialog(main).getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pt", AndroidUtils.getCountryCode(app));
		AndroidUtils.setCountryCode(app, null);

		// Set stores the picked code, clears the purchase and relaunches MainActivity
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CountryDialogFragment dialog = dialog(main);
		// Writes the purchase flag directly under its preference key, so the assert below proves
		// that Set removed it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PURCHASE_KEY", true).commit();
		((NumberPicker) dialog.getView().findViewById(R.id.countryPicker)).setValue(3);
		((Button) dialog.getView().findViewById(R.id.setButton)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// As this assert shows, picker value 3 stands for tr in the dialog's list of countries.
		assertEquals("tr", AndroidUtils.getCountryCode(app));
		assertFalse(AppLogic.isPurchaseMade(app));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// the next start of the application takes the stored code as its locale
		((MyApplication) app).onCreate();
		MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals("tr", relaunched.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	@Config(qualifiers = "nl")
	public void aListedDeviceLanguageIsStoredWithoutDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the listed device language nl, MainActivity stores that code and never adds the
		// dialog.
		assertNull(dialog(main));
		assertEquals("nl", AndroidUtils.getCountryCode(app));
	}

	@Test
	public void settingsShowsTheCountryAndOpensTheDialog() {
		AndroidUtils.setCountryCode(app, "sr");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Button country = (Button) settings.findViewById(R.id.countryButton);
		assertEquals("Srbija", country.getText().toString());
		country.performClick();
		CountryDialogFragment dialog = dialog(settings);
		// Opening the dialog preselects the picker index of the stored code: 2 for sr, which the
		// button showed as Srbija.
		assertEquals(2, ((NumberPicker) dialog.getView().findViewById(R.id.countryPicker)).getValue());
		// an unknown or missing code falls back to the second entry
		AndroidUtils.setCountryCode(app, "xx");
		assertEquals("Portugal", AndroidUtils.getCountryForCountryCode(app));
		AndroidUtils.setCountryCode(app, null);
		assertEquals("Portugal", AndroidUtils.getCountryForCountryCode(app));
	}
}
