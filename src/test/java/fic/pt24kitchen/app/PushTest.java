/*
 * Robolectric tests of push notifications against a local HTTP server on port 8024. start points
 * the three notification URLs in AppConstants at that server, stores pt as the country and
 * launches MainActivity, with an intent when one is given. get reads a JSON status document from
 * the server and returns an empty object on any failure, so polling through await simply keeps
 * trying. One test checks that the first start registers the device and the second start updates
 * the same record; the other delivers a message, takes the intent its notification would send and
 * waits for the server to count the message as opened.
 */
package fic.pt24kitchen.app;

import static fic.pt24kitchen.app.Await.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.AppManager;
import fic.pt24kitchen.app.utils.gcm.RegistrationIntentService;
import fic.pt24kitchen.app.utils.gcm._GcmListenerService;
import stubserver.KitchenServer;

/** Push registration and update, a push message and its opened report. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	static final String PUSH = "http://localhost:8024/push/";

	private static JSONObject get(String path) {
		try (InputStream in = new URL(PUSH + path).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static Application start(Intent intent) {
		KitchenServer.start();
		AppConstants.NOTIFICATION_REGISTER_URL = PUSH + "devices/android";
		AppConstants.NOTIFICATION_UPDATE_URL = PUSH + "devices/android/%s";
		AppConstants.NOTIFICATION_OPEN_URL = PUSH + "messages/%s/open";
		Application app = RuntimeEnvironment.getApplication();
		AndroidUtils.setCountryCode(app, "pt");
		// The country is also stored through AppManager's context, which can be a different
		// Application from the current test's.
		AndroidUtils.setCountryCode(AppManager.getContext(), "pt");
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		return app;
	}

	private static void startAndRegister() {
		// MainActivity must have queued RegistrationIntentService; the test then creates that
		// service and runs its command by hand.
		Intent service = shadowOf(start(null)).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void firstStartRegistersTheDeviceAndTheNextUpdatesIt() throws Exception {
		// AppManager keeps the first Application of this JVM (on a device, the one of the process): a fresh install's state.
		PreferenceManager.getDefaultSharedPreferences(AppManager.getContext()).edit().clear().commit();
		startAndRegister();
		// Waits until a registration id exists and the server holds it as the key of the device id
		// that the app stored.
		await(() -> !AppManager.getGCMRegistrationId().isEmpty()
				&& AppManager.getGCMRegistrationId().equals(get("devices/android/" + AppManager.getPushNotificationsDeviceId()).optString("key")));
		final int id = AppManager.getPushNotificationsDeviceId();
		// Zero updates shows that the first start registered the device rather than updating it.
		assertEquals(0, get("devices/android/" + id).optInt("updates"));

		startAndRegister();
		await(() -> get("devices/android/" + id).optInt("updates") == 1);
		// The second start must reuse the stored device id, raise its update count to one and send
		// the country.
		assertEquals(id, AppManager.getPushNotificationsDeviceId());
		assertEquals("pt", get("devices/android/" + id).optString("country"));
	}

	@Test
	public void messageNotificationOpensMainWhichReportsItOpened() throws Exception {
		// A fresh id on each run keeps open counts left on the server by earlier runs out of the
		// check.
		final String id = "m" + System.nanoTime();
		Bundle data = new Bundle();
		data.putString("message", "A new recipe");
		data.putString("notification_id", id);
		Robolectric.buildService(_GcmListenerService.class).create().get().onMessageReceived("sender", data);

		Application app = RuntimeEnvironment.getApplication();
		// Reads the first notification posted through the notification manager and checks its
		// text.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("A new recipe", shadowOf(n).getContentText().toString());
		// The intent saved inside the notification's PendingIntent is what a tap would send, so
		// starting MainActivity with it acts as the tap.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		start(tap);
		// Polls the server until this message's open count reaches one.
		await(() -> get("messages/" + id).optInt("opened") == 1);
	}
}
