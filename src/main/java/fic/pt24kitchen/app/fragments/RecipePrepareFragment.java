/*
 * Shows a recipe's name, detail image and HTML description inside a scroll view. The recipe comes
 * from newInstance or from saved state and must be set before onCreateView reads it. The image
 * height is set once, on the first layout pass after the view is built, from its measured width.
 * The description page is rebuilt from the recipe each time the view is created.
 */
package fic.pt24kitchen.app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.views.CustomImageView;
import fic.pt24kitchen.app.views.CustomScrollView;

/**
 * The Class RecipePrepareFragment.
 * 
 */
public final class RecipePrepareFragment extends Fragment {

    /**
     * Bundle key under which the recipe is saved as a Serializable.
     */
    private static final String KEY_CONTENT = "KEY_CONTENT";

    private Recipe mRecipe;

    /**
     * Image loader passed to the image view; created on the application context in onCreate.
     */
    private AQuery mAQuery;

    private CustomImageView mImageView;

    /**
     * One-shot layout listener: once the image has a width it sets the height to width divided by
     * IMAGE_RATIO, cast down to int; a ratio of 1.5 would turn a width of 600 into a height of
     * 400.
     */
    ViewTreeObserver.OnGlobalLayoutListener imageListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mImageView.getLayoutParams().height = (int) (mImageView.getWidth() / AppConstants.IMAGE_RATIO);

            // Removing itself keeps the height from being recomputed on every later layout pass.
            mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };

    /**
     * @param recipe
     *            The recipe whose preparation is shown.
     * @return RecipePrepareFragment
     * 
     *         Factory used construct a new instance of the fragment.
     * 
     *         Instances should be created through this method instead of the
     *         constructor.
     */
    public static RecipePrepareFragment newInstance(Recipe recipe) {
        RecipePrepareFragment fragment = new RecipePrepareFragment();
        fragment.mRecipe = recipe;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                // Restored recipe replaces the one from newInstance, which a re-created fragment
                // no longer has.
                mRecipe = (Recipe) savedInstanceState.getSerializable(KEY_CONTENT);
            }
        }
        mAQuery = new AQuery(getActivity().getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTENT, mRecipe);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the returned scroll view becomes the fragment's root.
        CustomScrollView mScrollView = (CustomScrollView) inflater.inflate(R.layout.fragment_recipe_prepare, null);

        TextView nameTextView = (TextView) mScrollView.findViewById(R.id.nameTextView);
        AndroidUtils.setRobotoFont(getActivity(), nameTextView);
        nameTextView.setText(mRecipe.name);

        mImageView = (CustomImageView) mScrollView.findViewById(R.id.holderImageView);

        // The load starts before layout; the listener added next sizes the view once its width is
        // known.
        mImageView.setImage(mAQuery, mRecipe.imageiPadDetail);

        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(imageListener);

        WebView mWebView = (WebView) mScrollView.findViewById(R.id.descriptionWebView);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        // A WebView keeps no loaded page across re-creation, so the page is loaded every time.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // The HTML is built from the recipe by addDescriptionBlock; the asset base URL lets it
        // refer to bundled asset files by relative path, and about:blank is the history URL.
        mWebView.loadDataWithBaseURL("file:///android_asset", AndroidUtils.addDescriptionBlock(mRecipe,
                getActivity().getApplicationContext()), "text/html", "UTF-8", "about:blank");
        mWebView.setWebChromeClient(new WebChromeClient());

        return mScrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Padding goes on the inner mainLayout, looked up in the view just returned by
        // onCreateView.
        AndroidUtils.addContentPadding(getActivity().getApplicationContext(), view.findViewById(R.id.mainLayout));
    }
}
