/*
 * Shows a WebView that loads the URL given to newInstance, keeping that URL in the saved state.
 * The inflated view is cached in mContentView, so a later onCreateView returns the same view and
 * WebView without loading again, and onDestroyView detaches it from its parent so it can be
 * attached again. resumeWebView pauses or resumes the WebView through reflective calls to onPause
 * and onResume plus its timers, and onDestroy destroys the WebView.
 */
package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fic.pt24kitchen.app.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fragment displaying a recipe web page in a WebView.
 */
public final class RecipeWebsiteFragment extends Fragment {
	private static final String KEY_CONTENT = "KEY_CONTENT";

	private View mContentView;
	/**
	 * Restored from the bundle in onCreate; it is only loaded when the view is first inflated.
	 */
	private String mUrl;
	private WebView mWebView;
	private ProgressBar mProgressBar;

	/**
	 * Returns a new instance of this fragment for the given URL.
	 */
	public static RecipeWebsiteFragment newInstance(String url) {
		RecipeWebsiteFragment fragment = new RecipeWebsiteFragment();
		fragment.mUrl = url;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CONTENT)) {
				mUrl = savedInstanceState.getString(KEY_CONTENT);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_CONTENT, mUrl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void callHiddenWebViewMethod(String name, WebView webView) {
		// The guard checks the mWebView field, not the webView argument; getMethod finds only
		// public methods taking no parameters, and any reflection failure is logged and swallowed
		// so the caller carries on.
		if (mWebView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				Log.e("No such method: " + name, e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("Illegal Access: " + name, e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("Invocation Target Exception: " + name, e.getMessage());
			}
		}
	}

	/**
	 * Does nothing until onCreateView has made the WebView, or after onDestroy has cleared it.
	 */
	public void resumeWebView(boolean resume) {
		if (mWebView != null) {
			if (resume) {
				callHiddenWebViewMethod("onResume", mWebView);
				// Android's resumeTimers and pauseTimers act on the JavaScript and layout timers
				// of all WebViews in the process, not only this one.
				mWebView.resumeTimers();
			} else {
				callHiddenWebViewMethod("onPause", mWebView);
				mWebView.pauseTimers();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = null;
		// The fragment can outlive its view, so the cached view and its page state are returned as
		// is instead of being inflated again.
		if (mContentView != null) {
			contentView = mContentView;
		} else {
			mContentView = inflater.inflate(R.layout.fragment_recipe_website, null);
			mProgressBar = (ProgressBar) mContentView.findViewById(R.id.progressBar);
			mWebView = (WebView) mContentView.findViewById(R.id.siteWebView);

			// A null or empty URL loads nothing.
			if (!TextUtils.isEmpty(mUrl)) {
				mWebView.loadUrl(mUrl);
			}
			mWebView.getSettings().setUseWideViewPort(true);

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The bar is hidden after the first finished page and is never shown again on
					// later navigation.
					mProgressBar.setVisibility(View.GONE);
				}
			});
			mWebView.getSettings().setLoadWithOverviewMode(true);
			// Make it zoomable by default
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

			contentView = mContentView;
		}

		return contentView;
	}

	public void showZoomControls(boolean show) {
		// Requires mWebView, so it must be called after onCreateView and before onDestroy.
		mWebView.getSettings().setBuiltInZoomControls(show);
	}

	@Override
	public void onDestroyView() {
		// Clears every child of the current parent, not only this view, which frees the cached
		// mContentView to be attached again in the next onCreateView; the parent must be a
		// ViewGroup.
		super.onDestroyView();

		((ViewGroup) mContentView.getParent()).removeAllViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			// Setting the field to null turns resumeWebView and callHiddenWebViewMethod into
			// no-ops afterwards.
			mWebView.destroy();
			mWebView = null;
		}
	}

}
