/*
 * Shows a recipe summary: name, day label, image, main ingredient, course, cook time, portions, a
 * website button and a favourites switch stored through DatabaseHelper under the recipe slug and
 * country code. Whether the full app is unlocked comes from saved state or AppLogic and is updated
 * by a local ACTION_APPFULL broadcast. Toggling the favourite sends ACTION_RELOAD, and each
 * registered instance re-reads the stored state into its switch. The content view is built once,
 * detached in onDestroyView and returned again on re-creation. The receiver lives from onCreate to
 * onDestroy, so it may run while no view exists.
 */
package fic.pt24kitchen.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.classes.DatabaseHelper;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.GoogleTracker;
import fic.pt24kitchen.app.views.CustomImageView;

import java.util.Calendar;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * The Class RecipeResumeFragment.
 * 
 */
public final class RecipeResumeFragment extends SherlockFragment {

    private Recipe mRecipe;

    private static final String KEY_CONTENT = "KEY_CONTENT";

    /**
     * Bundle key for the day index.
     */
    private static final String KEY_DAY = "KEY_DAY";

    /**
     * Bundle key for the unlocked-app flag.
     */
    private static final String FULL_KEY = "FULL_KEY";

    private AQuery mAQuery;

    private CustomImageView mImageView;

    /**
     * Built on the first onCreateView and returned unchanged by later calls; stays invisible until
     * the image listener has sized the image.
     */
    private View mContentView;

    /**
     * Non-negative values index days_of_the_week_array; AppConstants.Day.TODAY shows the current
     * weekday; any other negative hides the day label.
     */
    private int mDay;

    private boolean isTablet;

    private DatabaseHelper mHelper;

    private Button mWebButton;

    private Switch addToFavSwitch;

    private RelativeLayout addToFavoritesLayout;

    /**
     * Whether the full app is unlocked; shows the favourites row and, for recipes with video,
     * hides the website button.
     */
    private boolean mIsAppFull;

    /**
     * Local broadcast sent after a favourite is added or removed; instances that receive it
     * re-read the stored state into their switch.
     */
    public static final String ACTION_RELOAD = "ACTION_RELOAD";

    /**
     * Runs once after the first layout: sets the image height from its width and IMAGE_RATIO, then
     * reveals the content so it is not shown at the wrong size.
     */
    ViewTreeObserver.OnGlobalLayoutListener imageListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mImageView.getLayoutParams().height = (int) (mImageView.getWidth() / AppConstants.IMAGE_RATIO);
            mContentView.setVisibility(View.VISIBLE);

            mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };

    /**
     * @param recipe
     *            The recipe to show information for.
     * @param day
     *            The index of a day of the week, -1 for today, any other
     *            negative value for no day.
     * @return RecipeResumeFragment
     * 
     *         Factory used construct a new instance of the fragment.
     * 
     *         Instances should be created through this method instead of the
     *         constructor.
     */
    public static RecipeResumeFragment newInstance(Recipe recipe, int day) {
        RecipeResumeFragment fragment = new RecipeResumeFragment();
        fragment.mRecipe = recipe;
        fragment.mDay = day;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                mRecipe = (Recipe) savedInstanceState.getSerializable(KEY_CONTENT);
            }
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_DAY)) {
                mDay = savedInstanceState.getInt(KEY_DAY);
            }
        }

        // The saved flag is preferred over AppLogic so a value received by broadcast survives
        // re-creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(FULL_KEY)) {
            mIsAppFull = savedInstanceState.getBoolean(FULL_KEY);
        } else {
            mIsAppFull = AppLogic.isPurchaseMade(getActivity().getApplicationContext());
        }
        mAQuery = new AQuery(getActivity().getApplicationContext());

        mHelper = DatabaseHelper.getHelper(getActivity().getApplicationContext());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_APPFULL");
        intentFilter.addAction(ACTION_RELOAD);

        // Registered on the application context via LocalBroadcastManager, so only in-process
        // broadcasts arrive; it stays registered across view re-creation until onDestroy.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mReceiver,
                intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTENT, mRecipe);
        outState.putInt(KEY_DAY, mDay);
        outState.putBoolean(FULL_KEY, mIsAppFull);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs an event to the app tracker each time the fragment starts.
        GoogleTracker.trackEvents(GoogleTracker.TrackerName.APP_TRACKER, getString(R.string.screen_my_recipes), null,
                null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content view is built once and reused
        if (mContentView != null) {
            return mContentView;
        }

        this.mContentView = inflater.inflate(R.layout.fragment_recipe_resume, null);
        // Hidden until imageListener has set the image height.
        mContentView.setVisibility(View.INVISIBLE);

        TextView nameTextView = (TextView) mContentView.findViewById(R.id.nameTextView);
        AndroidUtils.setRobotoFont(getActivity().getApplicationContext(), nameTextView);

        TextView dayTextView = (TextView) mContentView.findViewById(R.id.dayTextView);

        mWebButton = (Button) mContentView.findViewById(R.id.websiteButton);
        // The button is hidden only for a recipe with video shown as today or in the full app; in
        // every other case it stays and opens mRecipe.url in a viewer.
        if (mRecipe.hasVideo) {
            if (mDay == AppConstants.Day.TODAY || mIsAppFull) {
                mWebButton.setVisibility(View.GONE);
            }
        }
        mWebButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRecipe.url)));
            }
        });

        // The isTablet resource picks the day font and decides whether the description WebView is
        // loaded at all.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            AndroidUtils.setRobotoFont(getActivity(), dayTextView);
        } else {
            AndroidUtils.setRobotoFontBold(getActivity().getApplicationContext(), dayTextView);
        }

        String days[] = getResources().getStringArray(R.array.days_of_the_week_array);
        if (isTablet) {
            WebView mWebView = (WebView) mContentView.findViewById(R.id.descriptionWebView);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            // Alpha 1 out of 255 makes the WebView background almost fully transparent.
            mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.loadDataWithBaseURL("file:///android_asset", AndroidUtils.addDescriptionBlock(mRecipe,
                    getActivity().getApplicationContext()), "text/html", "UTF-8", "about:blank");
        }

        // A non-negative day must be less than the number of entries in the day array; on phones
        // the day also becomes the action bar title.
        if (mDay >= 0) {
            dayTextView.setText(days[mDay]);
            if (!isTablet) {
                SherlockFragmentActivity mActivity = (SherlockFragmentActivity) getActivity();
                mActivity.getSupportActionBar().setTitle(days[mDay]);
            }
        } else if (mDay == AppConstants.Day.TODAY) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and the array starts on Monday, so
            // adding 5 modulo 7 gives its index. For example, Monday is 2 and maps to index 0.
            dayTextView.setText(days[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]);
        } else {
            // With no day, phones title the action bar with the my-recipes string instead.
            dayTextView.setVisibility(View.GONE);
            if (!isTablet) {
                SherlockFragmentActivity mActivity = (SherlockFragmentActivity) getActivity();
                mActivity.getSupportActionBar().setTitle(getString(R.string.my_recipes));
            }
        }

        nameTextView.setText(mRecipe.name);

        mImageView = (CustomImageView) mContentView.findViewById(R.id.holderImageView);

        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(imageListener);

        TextView ingredientsTextView = (TextView) mContentView.findViewById(R.id.ingredientsTextView);
        // Attribute values are joined with ", "; for values main and side the label reads "main,
        // side", and a missing key hides the row.
        if (mRecipe.attributesHashMap.containsKey("main_ingredient")) {
            ingredientsTextView.setText(TextUtils.join(", ", mRecipe.attributesHashMap.get("main_ingredient")));
        } else {
            ingredientsTextView.setVisibility(View.GONE);
        }

        TextView mainCourseTextView = (TextView) mContentView.findViewById(R.id.mainCourseTextView);
        if (mRecipe.attributesHashMap.containsKey("course")) {
            mainCourseTextView.setText(TextUtils.join(", ", mRecipe.attributesHashMap.get("course")));
        } else {
            mainCourseTextView.setVisibility(View.GONE);
        }

        TextView cookTimeTextView = (TextView) mContentView.findViewById(R.id.cookTimeTextView);
        // An empty cook time hides its row.
        if (mRecipe.cookTime.length() > 0) {
            cookTimeTextView.setText(mRecipe.cookTime);
        } else {
            cookTimeTextView.setVisibility(View.GONE);
        }

        TextView portionsTextView = (TextView) mContentView.findViewById(R.id.portionsTextView);
        // Portions are a string parsed as an int, so "4" shows the persons text with 4 and "0"
        // hides the row; a non-numeric string makes parseInt throw NumberFormatException.
        if (Integer.parseInt(mRecipe.portions) > 0) {
            portionsTextView.setText(getResources().getString(R.string.persons, mRecipe.portions));
        } else {
            portionsTextView.setVisibility(View.GONE);
        }

        mImageView.setImage(mAQuery, mRecipe.imageiPadDetail);

        addToFavoritesLayout = (RelativeLayout) mContentView.findViewById(R.id.addToLayout);
        // The favourites row only appears in the full app; the receiver updates it later if the
        // flag changes.
        addToFavoritesLayout.setVisibility(mIsAppFull ? View.VISIBLE : View.GONE);

        addToFavSwitch = (Switch) mContentView.findViewById(R.id.addToFavSwitch);
        final String countryCode = AndroidUtils.getCountryCode(getActivity().getApplicationContext());
        // The stored state is set before the listener is attached, so this setChecked does not add
        // or delete anything.
        addToFavSwitch.setChecked(mHelper.recipesExists(mRecipe.slug, countryCode));
        addToFavSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A page following ACTION_RELOAD only takes on the stored state: nothing to store.
                if (isChecked == mHelper.recipesExists(mRecipe.slug, countryCode)) {
                    return;
                }
                // A checked switch stores the recipe under its slug and country code; unchecking
                // deletes that entry.
                if (isChecked) {
                    mHelper.addRecipe(mRecipe, countryCode);
                } else {
                    mHelper.deleteRecipe(mRecipe.slug, countryCode);
                }

                GoogleTracker.trackEvents(GoogleTracker.TrackerName.APP_TRACKER, getString(R.string.category_recipe), isChecked ? getString(R.string.track_recipe_added)
                        : getString(R.string.track_recipe_removed), mRecipe.slug, null);

                // Other instances showing the same recipe re-read the database; this instance also
                // receives it, and its listener returns early because the switch already matches.
                Intent i = new Intent(ACTION_RELOAD);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(i);
            }
        });

        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AndroidUtils.addContentPadding(getActivity().getApplicationContext(), view.findViewById(R.id.mainLayout));
    }

    /**
     * Detaches the cached view from its old parent so onCreateView can return it and have it
     * attached again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) mContentView.getParent()).removeView(mContentView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here, matching registration in onCreate, so broadcasts keep arriving while
        // the view is torn down and rebuilt.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
    }

    /**
     * Handles both actions registered in onCreate; the view fields are checked for null because
     * broadcasts can arrive before onCreateView or while no view exists.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_APPFULL")) {
                // An ACTION_APPFULL without the response extra leaves the flag unchanged.
                if (intent.hasExtra("EXTRA_KEY_RESPONSE")) {
                    mIsAppFull = intent.getExtras().getBoolean("EXTRA_KEY_RESPONSE");
                    if (addToFavoritesLayout != null) {
                        addToFavoritesLayout.setVisibility(mIsAppFull ? View.VISIBLE : View.GONE);
                    }
                }
            }
            if (intent.getAction().equals(ACTION_RELOAD)) {
                if (addToFavSwitch != null) {
                    // setChecked fires the switch listener only if the state changes, and that
                    // listener then sees the stored state already matches and returns, so no
                    // further broadcast is sent.
                    addToFavSwitch.setChecked(mHelper.recipesExists(mRecipe.slug,
                            AndroidUtils.getCountryCode(context)));
                }
            }
        }
    };
}
