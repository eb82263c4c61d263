package fic.pt24kitchen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fic.pt24kitchen.app.R;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.BusProvider;
import fic.pt24kitchen.app.utils.GoogleTracker;
import fic.pt24kitchen.events.ShowPrivacyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscribe fragment, displaying the newsletter form panel or the about
 * text.
 */

public final class SubscribeFragment extends SherlockFragment {

	private RelativeLayout aboutLayout;
	private RelativeLayout subscribeLayout;
	private TextView privacyTextView;
	private ScrollView mScrollView;
	private EditText nameEditText;
	private EditText emailEditText;
	private Button submitButton;

	private AQuery mAQuery;
	private String mName;
	private String mEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaced on each request in loadContent.
		mAQuery = new AQuery(getActivity());
	}

	/**
	 * Sends the newsletter subscription to the server using AQuery.
	 */
	private void loadContent() {
		mAQuery = new AQuery(getActivity());
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// AQuery finds loadedCallback by name through a weak reference to this fragment. Renaming
		// it or changing its signature stops the callback without a compile error. If the fragment
		// is gone, the callback is skipped.
		cb.url(getString(R.string.newsletter_url)).type(JSONObject.class)
				.weakHandler(this, "loadedCallback");

		cb.param("name", mName);
		cb.param("email", mEmail);

		// Sends the platform's http.agent value as the User-Agent.
		cb.header("User-Agent", System.getProperty("http.agent"));

		mAQuery.ajax(cb);
	}

	/**
	 * Callback for handling the newsletter subscription response.
	 * 
	 * @param url
	 *            The resource URL from this AjaxCallback.
	 * @param response
	 *            The resource object as a result of this AjaxCallback. The type
	 *            of the response can be defined using type() method of
	 *            AjaxCallBack.
	 * @param status
	 *            The AjaxStatus object which provides additional request
	 *            information. This information could be source of result (ex
	 *            network, local cache, etc), http status code, or error code.
	 */
	public void loadedCallback(String url, JSONObject response, AjaxStatus status) {
		// Once a rotation or leaving the screen has detached the fragment, there is nowhere to show this.
		if (getActivity() == null) {
			return;
		}
		// if there's an error
		if (status.getMessage().equals(
				getActivity().getApplicationContext().getString(R.string.network_error))) {
			// A network failure is recognised only by its status message matching this string
			// resource. Other failures fall through to the response check.
			Crouton.makeText(getActivity(), getString(R.string.network_error_message),
					Style.ALERT).show();
		} else {
			// if there's a response, display its message
			if (response != null) {
				try {
					// Only "success" gives a confirmation; any other result is an alert. Both show
					// the server's "message". A missing key throws JSONException, which is logged,
					// and nothing is shown.
					if (response.getString("result").equals("success")) {
						Crouton.makeText(getActivity(), response.getString("message"),
								Style.CONFIRM).show();
					} else {
						Crouton.makeText(getActivity(), response.getString("message"),
								Style.ALERT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getResources().getBoolean(R.bool.isTablet);

		mScrollView = (ScrollView) inflater.inflate(R.layout.fragment_subscribe, null);
		aboutLayout = (RelativeLayout) mScrollView.findViewById(R.id.aboutLayout);
		subscribeLayout = (RelativeLayout) mScrollView.findViewById(R.id.subscribeLayout);
		// The form is hidden when the newsletter is off, leaving only the about text.
		subscribeLayout.setVisibility(AppConstants.isNewsletterEnabled ? View.VISIBLE
				: View.GONE);

		privacyTextView = (TextView) mScrollView.findViewById(R.id.privacyDescription);

		nameEditText = (EditText) mScrollView.findViewById(R.id.nameEditText);
		emailEditText = (EditText) mScrollView.findViewById(R.id.emailEditText);
		submitButton = (Button) mScrollView.findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The keyboard is hidden for both fields before validation messages appear.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

				mName = nameEditText.getText().toString();
				mEmail = emailEditText.getText().toString();

				// Both fields must be non-empty, and only then is the email checked; whitespace
				// counts as non-empty. The request is sent only when both checks pass.
				if (!TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mEmail)) {
					if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
						Crouton.makeText(getActivity(), getString(R.string.invalid_email),
								Style.ALERT).show();
					} else {
						loadContent();
					}
				} else {
					Crouton.makeText(getActivity(), getString(R.string.fill_all_the_fields),
							Style.ALERT).show();
				}
			}
		});

		// Needed for the ClickableSpan below to receive taps.
		privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		String privacyText = privacyTextView.getText().toString();
		// The cast requires the TextView to hold Spannable text.
		Spannable privacySpannable = (Spannable) privacyTextView.getText();
		ClickableSpan privacyClickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				// Whoever subscribes on the bus shows the privacy text.
				BusProvider.getInstance().post(new ShowPrivacyEvent());
			}
		};

		// The span covers the first occurrence of privacy_link. That string must appear in the
		// text, or indexOf returns -1 and setSpan throws.
		privacySpannable.setSpan(privacyClickableSpan,
				privacyText.indexOf(getString(R.string.privacy_link)),
				privacyText.indexOf(getString(R.string.privacy_link))
						+ getString(R.string.privacy_link).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return mScrollView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics
		GoogleTracker.trackEvents(GoogleTracker.TrackerName.APP_TRACKER,
				getString(R.string.screen_about), null, null, null);
	}

}
