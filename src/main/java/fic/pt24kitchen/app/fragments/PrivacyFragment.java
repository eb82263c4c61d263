/*
 * Builds a WebView in code and loads into it, as UTF-8 HTML, the privacy text string after
 * AndroidUtils.addPrivacyBlock has worked on it.
 */
package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.utils.AndroidUtils;

/**
 * Shows the privacy text.
 */
public final class PrivacyFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// The asset base URL lets relative links in the HTML resolve against the app's assets
		// folder, and about:blank is the history URL.
		webView.loadDataWithBaseURL("file:///android_asset", AndroidUtils.addPrivacyBlock(getString(R.string.privacy_text),
				getActivity().getApplicationContext()), "text/html", "UTF-8", "about:blank");
		return webView;
	}
}
