/*
 * At startup and on every configuration change, sets the app locale from
 * AndroidUtils.getCountryCode and then initialises AppManager and RequestManager. After a
 * configuration change, it also disposes the GoogleTracker trackers.
 */
package fic.pt24kitchen.app.classes;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppManager;
import fic.pt24kitchen.app.utils.GoogleTracker;
import fic.pt24kitchen.app.utils.RequestManager;

import java.util.Locale;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		// The locale is applied before super.onCreate, so resources load in the chosen language
		// from the start.
		setLocale();
		super.onCreate();

		AppManager.init(getApplicationContext());
		RequestManager.init(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLocale();

		AppManager.init(getApplicationContext());
		RequestManager.init(this);
		GoogleTracker.disposeTrackers();
	}

	private void setLocale() {

		final String languageToLoad = AndroidUtils
				.getCountryCode(getApplicationContext());
		// A null code leaves the device's locale unchanged.
		if (languageToLoad != null) {
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = locale;
			res.updateConfiguration(conf, null);
		}

	}
}
