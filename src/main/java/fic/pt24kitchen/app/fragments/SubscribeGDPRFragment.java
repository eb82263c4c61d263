/*
 * Shows an about screen that holds a newsletter signup form and, reached through a link, a
 * separate form for changing marketing consent. onCreateView binds the views, applies the
 * AppConstants feature flags and wires the submit buttons and the two clickable links. Each submit
 * button checks its fields and then posts them through AQuery to a URL taken from string
 * resources; the matching public callback turns the JSON reply into a Crouton message. Which of
 * the two screens is showing is saved in onSaveInstanceState and brought back in onCreateView.
 */
package fic.pt24kitchen.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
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

public final class SubscribeGDPRFragment extends SherlockFragment {
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText consentEmailEditText;
    private CheckBox ageAgreementCheckBox;
    private CheckBox marketingAgreementCheckBox;
    private CheckBox consentMarketingAgreementCheckBox;
    private Button newsletterSubmitButton;
    private Button consentSubmitButton;
    private TextView subscribeToNewsletterTextView;
    private TextView consentManagementTextView;
    /**
     * Filled from the form only when a submit click passes validation, so each request sends the
     * values that were checked rather than whatever the fields hold later.
     */
    private String mName;
    private String mEmail;
    private String mConsentEmail;
    private RelativeLayout aboutLayout;
    private RelativeLayout subscribeGDPRLayout;
    private RelativeLayout consentLayout;
    /**
     * Bundle key whose boolean is true when the consent form was on screen at save time.
     */
    private String STATE_IN_CONSENT_MANAGEMENT_VIEW = "STATE_IN_CONSENT_MANAGEMENT_VIEW";

    private AQuery mAQuery;
    private ScrollView mScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAQuery = new AQuery(getActivity());
    }


    /**
     * Switches back from the consent form: it shows the about and signup layouts and hides the
     * consent layout. It shows the signup layout even when isNewsletterEnabled hid it in
     * onCreateView.
     */
    void showAboutScreen() {
        aboutLayout.setVisibility(View.VISIBLE);
        subscribeGDPRLayout.setVisibility(View.VISIBLE);
        consentLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the about and signup layouts so that only the consent form is shown. It is called from
     * the consent link's click and when a saved state asks for this screen.
     */
    void showConsentManagementScreen() {
        Log.i("test", "showConsentManagementScreen");
        aboutLayout.setVisibility(View.GONE);
        subscribeGDPRLayout.setVisibility(View.GONE);
        consentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only reached after the signup click has validated mName and mEmail and the age box is
     * ticked.
     */
    private void loadSubscribeNewsletterContent() {

        mAQuery = new AQuery(getActivity());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        String newsletterUrl = getString(R.string.newsletter_url);
        // AQuery calls the method named here by reflection with (url, response, status), so
        // renaming the callback or changing its parameters stops replies being handled. The weak
        // handler lets a discarded fragment be collected without waiting for the reply.
        cb.url(newsletterUrl).type(JSONObject.class).weakHandler(this,
                "loadedSubscribeNewsletterCallback");
        cb.param("name", mName);
        cb.param("email", mEmail);
        // The age consent is sent as the strings "on" or "off", the way an HTML checkbox posts,
        // while allowMarketing is sent as a boolean.
        cb.param("over16", ageAgreementCheckBox.isChecked() ? "on" : "off");

        // allowMarketing is left out of the request entirely when the marketing option is turned
        // off, matching the checkbox that onCreateView hides.
        if (AppConstants.isMarketingOptionEnabled) {
            cb.param("allowMarketing", marketingAgreementCheckBox.isChecked());
        }

        cb.header("User-Agent", System.getProperty("http.agent"));

        mAQuery.ajax(cb);
    }

    public void loadedSubscribeNewsletterCallback(String url, JSONObject response,
        AjaxStatus status) {
        // Once a rotation or leaving the screen has detached the fragment, there is nowhere to show this.
        if (getActivity() == null) {
            return;
        }

        // A network failure is recognised by comparing the status message with the network_error
        // string resource, and a fixed alert replaces the server text in that case.
        if (status.getMessage().equals(
            getActivity().getApplicationContext().getString(R.string.network_error))) {
            Crouton.makeText(getActivity(), getString(R.string.network_error_message), Style.ALERT)
                .show();
        } else {
            // A null response that is not a network error shows nothing at all.
            if (response != null) {
                try {
                    // Any result other than "success" is shown as an alert with the server's
                    // message. If "result" or "message" is missing, a JSONException is thrown,
                    // only its stack trace is printed and the user sees nothing.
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

    /**
     * Consent update, sending the validated mConsentEmail and the current state of the consent
     * marketing box.
     */
    private void loadUpdateNewsletterContent() {
        mAQuery = new AQuery(getActivity());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        String updateNewsletterUrl = getString(R.string.update_newsletter_url);
        cb.url(updateNewsletterUrl).type(JSONObject.class).weakHandler(this,
            "loadedUpdateNewsletterCallback");
        cb.param("email", mConsentEmail);
        cb.param("allowMarketing", consentMarketingAgreementCheckBox.isChecked());
        cb.header("User-Agent", System.getProperty("http.agent"));
        mAQuery.ajax(cb);
    }

    public void loadedUpdateNewsletterCallback(String url, JSONObject response, AjaxStatus status) {
        // Once a rotation or leaving the screen has detached the fragment, there is nowhere to show this.
        if (getActivity() == null) {
            return;
        }
        if (status.getMessage().equals(
            getActivity().getApplicationContext().getString(R.string.network_error))) {
            Crouton.makeText(getActivity(), getString(R.string.network_error_message), Style.ALERT)
                .show();
        } else {
            if (response != null) {
                try {
                    if (response.getString("result").equals("success")) {
                        // On success "message" is optional. A missing or empty message falls back
                        // to the consent_management_confirmation_message resource, while on
                        // failure a missing "message" ends in the JSONException branch.
                        String responseMessage = "";
                        if (response.has("message")) {
                            responseMessage = response.getString("message");
                        }
                        if (TextUtils.isEmpty(responseMessage)) {
                            responseMessage =
                                getResources().getString(R.string.consent_management_confirmation_message);
                        }
                        Crouton.makeText(getActivity(), responseMessage, Style.CONFIRM).show();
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
        // Records true only if the consent layout is visible. onCreateView reads the flag back to
        // decide whether to reopen the consent form.
        outState.putBoolean(STATE_IN_CONSENT_MANAGEMENT_VIEW,
            consentLayout.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        mScrollView = (ScrollView) inflater.inflate(R.layout.fragment_subscribe_gdpr, null);

        aboutLayout = (RelativeLayout) mScrollView.findViewById(R.id.aboutLayout);
        subscribeGDPRLayout = (RelativeLayout) mScrollView.findViewById(R.id.subscribeGDPRLayout);
        consentLayout = (RelativeLayout) mScrollView.findViewById(R.id.consentLayout);
        subscribeToNewsletterTextView =
            (TextView) mScrollView.findViewById(R.id.subscribeToNewsletter);
        consentManagementTextView = (TextView) mScrollView.findViewById(R.id.consentManagement);
        nameEditText = (EditText) mScrollView.findViewById(R.id.nameEditText);
        emailEditText = (EditText) mScrollView.findViewById(R.id.emailEditText);
        consentEmailEditText = (EditText) mScrollView.findViewById(R.id.consentEmailEditText);

        ageAgreementCheckBox = (CheckBox) mScrollView.findViewById(R.id.ageAgreement);
        marketingAgreementCheckBox = (CheckBox) mScrollView.findViewById(R.id.marketingAgreement);
        consentMarketingAgreementCheckBox =
            (CheckBox) mScrollView.findViewById(R.id.consentMarketingAgreement);

        // The feature flags are applied before the saved state is read, so a restored consent
        // screen still hides the signup layout whatever isNewsletterEnabled says.
        subscribeGDPRLayout.setVisibility(AppConstants.isNewsletterEnabled ? View.VISIBLE : View.GONE);
        consentManagementTextView.setVisibility(AppConstants.isConsentManagementEnabled ? View.VISIBLE : View.GONE);
        marketingAgreementCheckBox.setVisibility(AppConstants.isMarketingOptionEnabled ? View.VISIBLE : View.GONE);

        if (savedInstanceState != null) {
            boolean isInConsentManagementView =
                savedInstanceState.getBoolean(STATE_IN_CONSENT_MANAGEMENT_VIEW);
            if (isInConsentManagementView) {
                showConsentManagementScreen();
            }
        }

        newsletterSubmitButton = (Button) mScrollView.findViewById(R.id.newsletterSubmitButton);
        newsletterSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first, using each field's window token, so that the
                // Crouton messages below are not hidden behind it.
                InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

                mName = nameEditText.getText().toString();
                mEmail = emailEditText.getText().toString();

                // Checks run in this order and stop at the first failure: empty name or email,
                // then email format, then the age box. For example "Ana" with "ana@" gets
                // invalid_email, and a request is sent only when all three checks pass.
                if (TextUtils.isEmpty(mName) || TextUtils.isEmpty(mEmail)) {
                    Crouton.makeText(getActivity(), getString(R.string.fill_all_the_fields),
                        Style.ALERT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
                    Crouton.makeText(getActivity(), getString(R.string.invalid_email), Style.ALERT)
                        .show();
                } else {
                    if (!ageAgreementCheckBox.isChecked()) {
                        Crouton
                            .makeText(getActivity(), getString(R.string.age_agreement_failed),
                                Style.ALERT).show();
                    } else {
                        loadSubscribeNewsletterContent();
                    }
                }
            }
        });

        consentSubmitButton = (Button) mScrollView.findViewById(R.id.consentSubmitButton);
        consentSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(consentEmailEditText.getWindowToken(), 0);

                mConsentEmail = consentEmailEditText.getText().toString();

                // The consent form needs only an email address, checked for emptiness and then for
                // format before loadUpdateNewsletterContent runs.
                if (TextUtils.isEmpty(mConsentEmail)) {
                    Crouton.makeText(getActivity(), getString(R.string.fill_all_the_fields),
                        Style.ALERT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mConsentEmail).matches()) {
                    Crouton.makeText(getActivity(), getString(R.string.invalid_email), Style.ALERT)
                        .show();
                } else {
                    loadUpdateNewsletterContent();
                }
            }
        });

        // Setting a movement method makes TextView store its text as a Spannable, which is why the
        // cast on the following lines works. The call has to come before that cast.
        subscribeToNewsletterTextView.setMovementMethod(LinkMovementMethod.getInstance());
        String privacyText = subscribeToNewsletterTextView.getText().toString();
        Spannable privacySpannable = (Spannable) subscribeToNewsletterTextView.getText();
        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                BusProvider.getInstance().post(new ShowPrivacyEvent());
            }
        };

        // The clickable range runs from the first occurrence of the privacy_policy_link string to
        // its end. For example, the link "privacy policy" inside "Read the privacy policy" gives
        // the range 9 to 23. The view's text must contain that string, because indexOf would
        // otherwise return -1 and setSpan rejects the range.
        privacySpannable.setSpan(privacyClickableSpan,
            privacyText.indexOf(getString(R.string.privacy_policy_link)), privacyText.indexOf(
                getString(R.string.privacy_policy_link)) +
                getString(R.string.privacy_policy_link).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Same movement method step as above, needed before the consent link's text is cast to
        // Spannable.
        consentManagementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable consentManagementSpannable = (Spannable) consentManagementTextView.getText();
        ClickableSpan consentManagementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showConsentManagementScreen();
            }
        };

        // The span starts at 0 and runs for the length of the consent_management string, so the
        // view's text is expected to begin with that string.
        consentManagementSpannable.setSpan(consentManagementClickableSpan, 0,
            getString(R.string.consent_management).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return mScrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks up the three layouts again from the root returned by onCreateView, so that the
        // fields point at the views of the current hierarchy.
        aboutLayout = (RelativeLayout) view.findViewById(R.id.aboutLayout);
        subscribeGDPRLayout = (RelativeLayout) view.findViewById(R.id.subscribeGDPRLayout);
        consentLayout = (RelativeLayout) view.findViewById(R.id.consentLayout);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getView() is the ScrollView returned by onCreateView, so these lookups find the same
        // three layouts once the saved view state has been applied.
        aboutLayout = (RelativeLayout) getView().findViewById(R.id.aboutLayout);
        subscribeGDPRLayout = (RelativeLayout) getView().findViewById(R.id.subscribeGDPRLayout);
        consentLayout = (RelativeLayout) getView().findViewById(R.id.consentLayout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports the about screen to the app tracker each time the fragment starts, including
        // every return from the background.
        GoogleTracker
            .trackEvents(GoogleTracker.TrackerName.APP_TRACKER, getString(R.string.screen_about),
                null, null, null);
    }
}
