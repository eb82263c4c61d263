/*
 * Robolectric tests for the about screen's newsletter forms, run against KitchenServer, which
 * remembers subscriptions between calls; that memory is why each address is made unique with
 * System.nanoTime. The "tr" qualifier leads to the plain SubscribeFragment, while the default
 * configuration and the tablet one show SubscribeGDPRFragment. The `fill`, `click` and `waitFor`
 * helpers type into fields, press buttons and wait until a given text appears anywhere in the
 * window's views, where Crouton messages land, then clear those messages so a later wait cannot
 * match an old one. Several tests call callbacks on a fragment kept from before `recreate`; they
 * pass as long as those calls throw nothing.
 */
package fic.pt24kitchen.app.about;

import static fic.pt24kitchen.app.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fic.pt24kitchen.app.MainActivity;
import fic.pt24kitchen.app.PrivacyActivity;
import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.SubscribeActivity;
import fic.pt24kitchen.app.fragments.PrivacyFragment;
import fic.pt24kitchen.app.fragments.SubscribeFragment;
import fic.pt24kitchen.app.fragments.SubscribeGDPRFragment;
import fic.pt24kitchen.app.utils.AndroidUtils;
import stubserver.KitchenServer;

/** The about screen's newsletter forms, GDPR consent and the privacy text. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

	@Before
	public void setUp() {
		// The stub server backs the newsletter and update requests every test sends.
		KitchenServer.start();
		// Crouton's queue is static: a message left by another test would hold back the next one
		Crouton.cancelAllCroutons();
	}

	/** Phone, country tr (outside the EU): the menu opens the plain form. */
	@Test
	@Config(qualifiers = "tr")
	public void plainFormChecksSubscribesAndShowsTheAnswer() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<SubscribeActivity> c = openAbout(main);
		SubscribeActivity a = c.get();
		Fragment form = a.getSupportFragmentManager().findFragmentById(R.id.detailsLayout);
		assertTrue(form instanceof SubscribeFragment);

		// The domain has no dot, which the form rejects before sending.
		String bad = "plain" + System.nanoTime() + "@nodot";
		fill(a, R.id.nameEditText, "Ana");
		fill(a, R.id.emailEditText, bad);
		// The invalid address shows the invalid_email message.
		click(a, R.id.submitButton, a.getString(R.string.invalid_email));

		String email = "plain" + System.nanoTime() + "@example.com";
		fill(a, R.id.emailEditText, email);
		// Submitting the same address twice gets the server's "already subscribed" answer the
		// second time.
		click(a, R.id.submitButton, "Thank you Ana, " + email + " is now subscribed to the newsletter");
		click(a, R.id.submitButton, email + " is already subscribed");
		// the form never sent the bad address
		assertTrue(post("newsletter/update", "email=" + bad).contains("is not subscribed"));

		((SubscribeFragment) form).loadedCallback(a.getString(R.string.newsletter_url), null,
				new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		// A network-error status in the callback shows the network error message.
		waitFor(a, a.getString(R.string.network_error_message));
		// an answer that arrives after a rotation reaches the old, detached form
		c.recreate();
		((SubscribeFragment) form).loadedCallback(a.getString(R.string.newsletter_url), null,
				new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		// MainActivity and SubscribeActivity are torn down together.
		close(main, c);
	}

	/** Phone, EU country: the GDPR form, its age rule and the consent view kept on rotation. */
	@Test
	public void gdprFormSubscribesAndUpdatesConsent() throws Exception {
		// No qualifier here, so the GDPR fragment is expected.
		ActivityController<SubscribeActivity> c = Robolectric.buildActivity(SubscribeActivity.class).setup();
		SubscribeActivity a = c.get();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.detailsLayout) instanceof SubscribeGDPRFragment);

		String email = "gdpr" + System.nanoTime() + "@example.com";
		fill(a, R.id.nameEditText, "Rui");
		fill(a, R.id.emailEditText, email);
		// The age checkbox starts unchecked, so the first submit is refused with
		// age_agreement_failed.
		click(a, R.id.newsletterSubmitButton, a.getString(R.string.age_agreement_failed));
		((CheckBox) a.findViewById(R.id.ageAgreement)).setChecked(true);
		click(a, R.id.newsletterSubmitButton, "Thank you Rui, " + email + " is now subscribed to the newsletter");

		// The consent text holds a single link, which swaps in the consent layout.
		clickSpan((TextView) a.findViewById(R.id.consentManagement));
		assertEquals(View.VISIBLE, a.findViewById(R.id.consentLayout).getVisibility());
		// The fragment is kept from before `recreate` so the late answers below can be sent to it.
		SubscribeGDPRFragment old = (SubscribeGDPRFragment) a.getSupportFragmentManager().findFragmentById(R.id.detailsLayout);
		a = c.recreate().get();
		// answers that arrive after the rotation reach the old, detached form
		JSONObject answer = new JSONObject().put("result", "success").put("message", "late");
		old.loadedSubscribeNewsletterCallback(a.getString(R.string.newsletter_url), answer, new AjaxStatus(200, "OK"));
		old.loadedUpdateNewsletterCallback(a.getString(R.string.update_newsletter_url), answer, new AjaxStatus(200, "OK"));
		// Runs anything the late callbacks posted before the new screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The new screen still shows the consent layout and not the subscribe one, so the state
		// survived the rotation and the late answers did not change it.
		assertEquals(View.VISIBLE, a.findViewById(R.id.consentLayout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.subscribeGDPRLayout).getVisibility());

		fill(a, R.id.consentEmailEditText, email);
		// The address subscribed above gets the confirmation message.
		click(a, R.id.consentSubmitButton, a.getString(R.string.consent_management_confirmation_message));
		fill(a, R.id.consentEmailEditText, "x" + email);
		// The prefixed address was never subscribed, so the server reports it as not subscribed.
		click(a, R.id.consentSubmitButton, "x" + email + " is not subscribed");
		close(c);
	}

	/** Phone: the plain form's privacy link opens the privacy text from both hosts. */
	@Test
	@Config(qualifiers = "tr")
	public void privacyLinkOpensThePrivacyScreen() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<SubscribeActivity> c = openAbout(main);
		// Robolectric keeps MainActivity started behind SubscribeActivity, so both hosts receive it.
		clickSpan((TextView) c.get().findViewById(R.id.privacyDescription));
		// Each host's next started activity must be PrivacyActivity.
		assertPrivacyStarted(c.get());
		assertPrivacyStarted(main.get());
		close(main, c);
	}

	/** Tablet: the about slot holds the GDPR form and its privacy link shows the text in the slot. */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
	public void tabletShowsPrivacyInTheSlot() {
		// "pt" is set before MainActivity starts, so the about slot holds the GDPR form.
		AndroidUtils.setCountryCode(RuntimeEnvironment.getApplication(), "pt");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		((ListView) a.findViewById(R.id.listView)).performItemClick(null, 5, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.detailsLayout) instanceof SubscribeGDPRFragment);
		clickSpan((TextView) a.findViewById(R.id.subscribeToNewsletter));
		shadowOf(Looper.getMainLooper()).idle();
		// On a tablet the privacy text is shown in the details slot under this tag instead of in a
		// new activity.
		Fragment shown = a.getSupportFragmentManager().findFragmentByTag("DETAILS_FRAGMENT_TAG4");
		assertTrue(shown instanceof PrivacyFragment);
		assertPrivacyText(shown);
		close(main);
	}

	private static ActivityController<SubscribeActivity> openAbout(ActivityController<MainActivity> main) {
		// the list's first row is its header
		((ListView) main.get().findViewById(R.id.listView)).performItemClick(null, 5, 0);
		// `getNextStartedActivity` consumes the recorded intent, so each call sees only the next
		// one.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SubscribeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SubscribeActivity.class, next).setup();
	}

	/**
	 * Checks that the host started PrivacyActivity, builds that activity, checks its text and
	 * tears it down again.
	 */
	private static void assertPrivacyStarted(Activity host) {
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<PrivacyActivity> p = Robolectric.buildActivity(PrivacyActivity.class, next).setup();
		Fragment f = p.get().getSupportFragmentManager().findFragmentById(R.id.detailsLayout);
		assertPrivacyText(f);
		p.pause().stop().destroy();
	}

	private static void assertPrivacyText(Fragment f) {
		// support-v4 wraps the fragment's view
		WebView view = (WebView) ((ViewGroup) f.getView()).getChildAt(0);
		Context app = RuntimeEnvironment.getApplication();
		// The expected HTML is privacy_text passed through `addPrivacyBlock`, compared with the
		// data of the WebView's last `loadDataWithBaseURL` call.
		assertEquals(AndroidUtils.addPrivacyBlock(app.getString(R.string.privacy_text), app),
				shadowOf(view).getLastLoadDataWithBaseURL().data);
	}

	private static void clickSpan(TextView view) {
		// The view must hold exactly one clickable span; more or none fails here instead of
		// clicking the wrong one.
		ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		spans[0].onClick(view);
		// Clicks may post work to the main looper, so it is run before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the button and waits for the message to show in a Crouton. */
	private static void click(Activity a, int id, String message) throws Exception {
		// Waits for a message because the answer comes over the network, after `performClick`
		// returns.
		a.findViewById(id).performClick();
		waitFor(a, message);
	}

	private static void waitFor(Activity a, String message) throws Exception {
		await(() -> shows(a.getWindow().getDecorView(), message));
		// Clearing the shown croutons keeps this message from satisfying the next wait.
		Crouton.clearCroutonsForActivity(a);
	}

	/**
	 * Depth-first search of the view tree for a TextView whose whole text equals the given one; a
	 * partial match does not count.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String post(String path, String body) throws IOException {
		// Posts straight to the stub server, bypassing the app.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8024/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// The "\A" delimiter makes the scanner return the whole response as one token; an empty
		// body would make `next` throw.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Each controller is taken through pause, stop and destroy, in the order given.
	 */
	private static void close(ActivityController<?>... controllers) {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
	}
}
