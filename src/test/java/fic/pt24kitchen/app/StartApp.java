package fic.pt24kitchen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import stubserver.KitchenServer;

/**
 * The README's start, outside the normal test run: starts the web API stand-in, launches the app as
 * its manifest joins it (MyApplication, then MainActivity), opens the menu item named by -Dmenu,
 * waits for the screen to load and prints what it shows. The device's language is pt, so no
 * country dialog comes first, and its screen is tall enough for a list to show all its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-w360dp-h4000dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("web API stand-in at " + KitchenServer.start());
		String menu = System.getProperty("menu", "today").trim();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		String[] items = main.getResources().getStringArray(R.array.menu_items_array);
		System.out.println("== main menu: " + Arrays.toString(items));
		int position = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equalsIgnoreCase(menu)) {
				position = i;
			}
		}
		if (position < 0) {
			System.out.println("no menu item \"" + menu + "\": name one of " + Arrays.toString(items));
			return;
		}

		// The list's first row is its header.
		ListView listView = (ListView) main.findViewById(R.id.listView);
		listView.performItemClick(null, position + 1, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		settle();
		print(activity);
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			if (data != null) {
				System.out.println("  " + data.data.replaceAll("(?s)<style>.*?</style>", "").replaceAll("<li>", "\n  - ")
						.replaceAll("<[^>]+>", " ").replaceAll("[ \t]+", " ").trim());
			} else if (url != null) {
				System.out.println("  [web page " + url + "]");
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (view instanceof EditText && TextUtils.isEmpty(text)) {
				text = "[" + textView.getHint() + "]";
			}
			if (view instanceof CompoundButton) {
				text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
			}
			if (!TextUtils.isEmpty(text)) {
				System.out.println("  " + text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
