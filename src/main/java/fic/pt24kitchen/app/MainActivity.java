/*
 * Hosts the app's main menu and sends each selection either to a fragment on the same screen
 * (tablets) or to a separate activity (phones). On tablets, fragmentTags mirrors menuList index by
 * index. It records whether each position shows its menu fragment or a details fragment tagged
 * DETAILS_FRAGMENT_TAG plus the index. showDetails, addDetailsFragment and handleBackStackFragment
 * all read and rewrite that array together with selectedPosition. onCreate also sets the flavor
 * flags in AppConstants, settles a country code, starts push registration and fetches the
 * advertising id in the background. Privacy requests arrive on the event bus, which is registered
 * only between onStart and onStop.
 */
package fic.pt24kitchen.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.fragments.MainFragmentList;
import fic.pt24kitchen.app.fragments.MyRecipesFragment;
import fic.pt24kitchen.app.fragments.PrivacyFragment;
import fic.pt24kitchen.app.fragments.RecipeDetailsFragment;
import fic.pt24kitchen.app.fragments.RecipesFragment;
import fic.pt24kitchen.app.fragments.SettingsFragment;
import fic.pt24kitchen.app.fragments.SubscribeFragment;
import fic.pt24kitchen.app.fragments.SubscribeGDPRFragment;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.utils.AppManager;
import fic.pt24kitchen.app.utils.BusProvider;
import fic.pt24kitchen.app.utils.GoogleTracker;
import fic.pt24kitchen.app.utils.gcm.GCMManager;
import fic.pt24kitchen.app.utils.gcm.RegistrationIntentService;
import fic.pt24kitchen.events.ShowPrivacyEvent;

import java.io.IOException;
import java.util.Arrays;

public class MainActivity extends CustomActivity implements MyRecipesFragment.FavRecipeInterface, RecipesFragment.DetailsRecipeInterface {

	private FragmentManager mFragmentManager;

	private static final String FRAGMENT_TAGS_KEY = "FRAGMENT_TAGS_KEY";
	private static final String KEY_SELECTION = "KEY_SELECTION";
	private static final String DETAILS_FRAGMENT_TAG = "DETAILS_FRAGMENT_TAG";

	/**
	 * Per-position tags used on tablets: the array starts as a copy of menuList, and an entry
	 * becomes DETAILS_FRAGMENT_TAG plus the index while a details fragment covers that position.
	 * It is saved and restored across re-creation.
	 */
	private String[] fragmentTags;
	private String[] menuList;

	/**
	 * -1 means nothing is selected yet, so the first showDetails(0) on a tablet is not skipped as
	 * a repeat.
	 */
	private int selectedPosition = -1;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private boolean mIsTablet;

	private String advertisementId;
	/**
	 * Reads the advertising id off the main thread and hands it to AppManager on the UI thread;
	 * onCreate executes this instance once.
	 */
	AsyncTask<Void, Void, String> getAdvertisementId = new AsyncTask<Void, Void, String>() {
		@Override
		protected String doInBackground(Void... params) {
			AdvertisingIdClient.Info idInfo = null;
			try {
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// If the lookup above threw, idInfo is still null and the NullPointerException is
			// caught here, so AppManager receives advertisementId unchanged (null on a fresh
			// activity).
			try {
				advertisementId = idInfo.getId();
				Log.e("adId", advertisementId);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return advertisementId;
		}
		@Override
		protected void onPostExecute(String adid)
		{
			AppManager.setAdvertisementId(adid);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_main);

		// Runs before the menu is read and may open the country dialog when no country code is
		// stored.
		checkLanguageCode();

		menuList = getResources().getStringArray(R.array.menu_items_array);
		mIsTablet = getResources().getBoolean(R.bool.isTablet);

		//check flavor features
		AppConstants.isNewsletterEnabled = getResources().getBoolean(R.bool.isNewsletterEnabled);
		AppConstants.isGDPREnabled = getResources().getBoolean(R.bool.isGDPREnabled);
		AppConstants.isMarketingOptionEnabled = getResources().getBoolean(R.bool.isMarketingOptionEnabled);
		AppConstants.isConsentManagementEnabled = getResources().getBoolean(R.bool.isConsentManagementEnabled);

		mFragmentManager = getSupportFragmentManager();

		// Tablets keep the menu and the content side by side, so their fragment state must survive
		// re-creation; the phone branch never fills fragmentTags.
		if(mIsTablet){
			if (savedInstanceState == null) { // application start
				fragmentTags = Arrays.copyOf(menuList, menuList.length);
				// selectedPosition is still -1 here, so position 0 is always shown on first start.
				showDetails(0);
			} else { // re-created activity
				// The restored array may hold a details tag, so a details fragment that was open
				// is found again by that tag.
				fragmentTags = savedInstanceState.getStringArray(FRAGMENT_TAGS_KEY);
				selectedPosition = savedInstanceState.getInt(KEY_SELECTION);
				if(fragmentTags[selectedPosition].contains(DETAILS_FRAGMENT_TAG)){ // if its details fragment then show home button
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
		else{ //lock the orientation for phones
			// Only phones are locked; tablets keep rotating and rely on the saved state above.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// If the layout has no list fragment this is null and no selection listener is set.
		MainFragmentList mList = (MainFragmentList) mFragmentManager.findFragmentById(R.id.listFragment);

		checkGCM();
		
		getAdvertisementId.execute();
		
		//dispose existing tracker objects
		GoogleTracker.disposeTrackers();
		
		if (mList != null) {

			// Every tap on the list goes through showDetails, which chooses between swapping
			// fragments and starting an activity.
			mList.setListener(new MainFragmentList.Callback() {
				@Override
				public void selectPosition(int position) {
					showDetails(position);

				}
			});
		}
	}
	
	/**
	 * Acts only when no country code is stored. A purchase sets pt, but the language loop still
	 * runs afterwards, so a listed device language overrides it. Example: purchase made, device
	 * language en, en in the list: the code ends as en. The dialog appears only if neither step
	 * set a code.
	 */
	private void checkLanguageCode(){

		boolean showDialog = true;
		if(AndroidUtils.getCountryCode(getApplicationContext())==null){ //check if we have a language code or not

			String deviceLanguage = getResources().getConfiguration().locale.getLanguage(); //get the device set language

			String[] languageArray = getResources().getStringArray(R.array.country_codes_array); //get language list for the app

			if(AppLogic.isPurchaseMade(getApplicationContext())){ //if user has made a purchase on the device then the language code will be pt
				AndroidUtils.setCountryCode(getApplicationContext(), "pt");
				showDialog = false;
			}

			for (String lang : languageArray) { //check if language is in the list
				if(deviceLanguage.equals(lang)){
					AndroidUtils.setCountryCode(getApplicationContext(), deviceLanguage);
					showDialog = false; //language is set, no dialog needed
					break;
				}
			}
			if(showDialog){ //if not set then show the selection dialog
				showCountryDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// On phones fragmentTags was never assigned, so a null array is saved.
		outState.putStringArray(FRAGMENT_TAGS_KEY, fragmentTags);
		outState.putInt(KEY_SELECTION, selectedPosition);
		super.onSaveInstanceState(outState);
	}

	private void showDetails(int position) {
		// on tablets, selecting the already shown position does nothing
		if (position != -1 && (selectedPosition != position || !mIsTablet)) {
			
			// On phones the same position is accepted again, so each tap reopens its activity; -1
			// never reaches menuList.
			selectedPosition = position;
			if(mIsTablet){
				handleFragmentForPosition(selectedPosition, false);
			}
			else{
				startPhoneActivity(menuList[selectedPosition]);
			}
		}
	}

	/**
	 * Builds one transaction that detaches and hides every fragment found under a tag in
	 * fragmentTags, then shows the one at index. An existing fragment is reattached so its state
	 * is kept; otherwise a new one is created from the menu title. A title matching none of the
	 * five branches adds nothing. isForward is true only on the back path, which selects the
	 * slide-right animations.
	 */
	private void handleFragmentForPosition(int index, boolean isForward) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (isForward) {
			ft.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		}

		// hide all existing fragments
		for (int i = 0; i < fragmentTags.length; i++) {
			// Detach tears down the fragment's view but leaves the instance in the manager, so
			// findFragmentByTag still finds it later.
			if (mFragmentManager.findFragmentByTag(fragmentTags[i]) != null) {
				ft.detach(mFragmentManager.findFragmentByTag(fragmentTags[i]));
				ft.hide(mFragmentManager.findFragmentByTag(fragmentTags[i]));
			}
		}

		// show the fragment
		String tag = fragmentTags[index];
		getSupportActionBar().setDisplayHomeAsUpEnabled(tag.contains(DETAILS_FRAGMENT_TAG)); // show home button only for details fragment

		if (mFragmentManager.findFragmentByTag(tag) != null) {
			ft.attach(mFragmentManager.findFragmentByTag(tag));
			ft.show(mFragmentManager.findFragmentByTag(tag));
		} else {
			// The tag here is a menu title copied from menuList and is compared against these
			// string resources; a details tag never reaches this branch because it is only ever
			// reattached.
			if (tag.equals(getString(R.string.today))) {
				RecipeDetailsFragment recipeDetailsFragment = new RecipeDetailsFragment();
				ft.add(R.id.detailsLayout, recipeDetailsFragment, tag);
			} else if (tag.equals(getString(R.string.last_week))) {
				RecipesFragment weeklyRecipesFragment = new RecipesFragment();
				ft.add(R.id.detailsLayout, weeklyRecipesFragment, tag);
			} else if (tag.equals(getString(R.string.my_recipes))) {
				MyRecipesFragment myRecipes = new MyRecipesFragment();
				ft.add(R.id.detailsLayout, myRecipes, tag);
			}
			else if (tag.equals(getString(R.string.settings))) {
				SettingsFragment settingsFragment = new SettingsFragment();
				ft.add(R.id.detailsLayout, settingsFragment, tag);
			}
			else if (tag.equals(getString(R.string.about_24kitchen))) {
				// Which subscribe screen appears depends on the GDPR flag read from resources in
				// onCreate.
				if(AppConstants.isGDPREnabled){
					SubscribeGDPRFragment subscribeFragment = new SubscribeGDPRFragment();
					ft.add(R.id.detailsLayout, subscribeFragment, tag);
				}
				else{
					SubscribeFragment subscribeFragment = new SubscribeFragment();
					ft.add(R.id.detailsLayout, subscribeFragment, tag);
				}
			}
		}

		ft.commit();
	}

	private void startPhoneActivity(String tag) {

		// Uses the same title comparisons as handleFragmentForPosition; a title matching none of
		// them starts nothing.
		if (tag.equals(getString(R.string.today))) {
			Intent intent = new Intent(this, RecipeDetailsActivity.class);
			this.startActivity(intent);
		} else if (tag.equals(getString(R.string.last_week))) {
			Intent intent = new Intent(this, RecipeListActivity.class);
			this.startActivity(intent);
		} else if (tag.equals(getString(R.string.my_recipes))) {
			Intent intent = new Intent(this, MyRecipesActivity.class);
			this.startActivity(intent);
		} else if (tag.equals(getString(R.string.settings))) {
			Intent intent = new Intent(this, SettingsActivity.class);
			this.startActivity(intent);
		} else if (tag.equals(getString(R.string.about_24kitchen))) {
			Intent intent = new Intent(this, SubscribeActivity.class);
			this.startActivity(intent);
		}
	}

	// This method handles the back button from fragment; returns false if a details fragment was closed
	private boolean handleBackStackFragment() {
		// On phones nothing is checked and true is returned, so the key gets the default handling.
		boolean eventConsumed = true;

		if(mIsTablet){
			String tagName = fragmentTags[selectedPosition];
			// Example: with selectedPosition 1 the expected details tag is DETAILS_FRAGMENT_TAG1;
			// only when the stored tag equals it is a details fragment on top.
			String fragmentToCheck = DETAILS_FRAGMENT_TAG + selectedPosition;

			// if back button is pressed from details fragment
			if (tagName.equals(fragmentToCheck)) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				// Putting the menu title back first makes handleFragmentForPosition reattach the
				// menu fragment that addDetailsFragment detached.
				fragmentTags[selectedPosition] = menuList[selectedPosition];
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The details fragment is removed in its own committed transaction before the menu
				// fragment is brought back.
				ft.remove(mFragmentManager.findFragmentByTag(tagName));
				ft.commit();
				// start previous fragment
				handleFragmentForPosition(selectedPosition, true);
				eventConsumed = false;
			} else {
				eventConsumed = true;
			}
		}

		return eventConsumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When a details fragment was closed, super.onKeyDown is skipped for this press; any
			// other back press falls through to the default handling.
			if (!handleBackStackFragment()) {
				return false; // details fragment was closed
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==android.R.id.home){
			// The up button, shown only while a details fragment is open, closes it the same way
			// as back; the return value is ignored and the item still reaches super.
			handleBackStackFragment();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Uses either recipe or slug, chosen by whether slug is null, and passes day on unchanged.
	 * Tablets place the details fragment in the current slot via addDetailsFragment; phones start
	 * RecipeDetailsActivity with the same values as extras.
	 */
	private void handleRecipeFromInterface(Recipe recipe, int day, String slug) {
		if (mIsTablet) {

			RecipeDetailsFragment detailsFragment;
			// A null slug means a Recipe was passed; returnSlug passes a null recipe with day HIDE.
			if(slug==null){ //if slug is null then we received a Recipe
				detailsFragment = RecipeDetailsFragment.newInstance(recipe, day);
			}
			else{ //if not we received a slug
				detailsFragment = RecipeDetailsFragment.newInstance(slug, day);
			}

			addDetailsFragment(detailsFragment);

		} else {
			Intent intent = new Intent(this, RecipeDetailsActivity.class);
			if(slug==null){ //same as above
				intent.putExtra(RecipeDetailsActivity.RECIPE_EXTRA_KEY, recipe);
			}
			else{
				intent.putExtra(RecipeDetailsActivity.SLUG_EXTRA_KEY, slug);
			}
			intent.putExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, day );
			this.startActivity(intent);
		}
	}

	/**
	 * Uses the same details slot as recipe details, so back or up returns to the current
	 * position's menu fragment.
	 */
	public void showPrivacyFragment(){
		PrivacyFragment privacyFragment = new PrivacyFragment();
		addDetailsFragment(privacyFragment);
	}

	/**
	 * Needs selectedPosition to be a valid index. When no details fragment is open yet, it also
	 * needs a fragment tagged with that position's menu title. An open details fragment is swapped
	 * for the new one under the same tag, leaving the detached menu fragment and the up button as
	 * they are.
	 */
	private void addDetailsFragment(Fragment fragment){

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// if details fragment found then simply remove it and add new one
		if (fragmentTags[selectedPosition].contains(DETAILS_FRAGMENT_TAG)) {
			ft.remove(getSupportFragmentManager().findFragmentByTag(fragmentTags[selectedPosition]));
			ft.add(R.id.detailsLayout, fragment, fragmentTags[selectedPosition]);
			ft.commit();
		} else {// if not found then save the current fragment and show new fragment

			ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
			// menuList is used rather than fragmentTags because this branch runs only while the
			// slot still holds the menu title.
			ft.detach(mFragmentManager.findFragmentByTag(menuList[selectedPosition]));
			ft.hide(mFragmentManager.findFragmentByTag(menuList[selectedPosition]));
			// used to save fragment particular index position in array
			fragmentTags[selectedPosition] = DETAILS_FRAGMENT_TAG	+ selectedPosition;
			// add new fragment
			ft.add(R.id.detailsLayout, fragment, DETAILS_FRAGMENT_TAG + selectedPosition);

			ft.commit();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		}
	}
	@Override
	public void returnRecipe(Recipe obj, int position) {
		// The list position supplied by RecipesFragment is passed on as the day.
		handleRecipeFromInterface(obj, position, null);
	}

	@Override
	public void returnSlug(String slug) {
		// HIDE is the day value used whenever a recipe is opened by slug; MyRecipesActivity sends
		// the same value.
		handleRecipeFromInterface(null, AppConstants.Day.HIDE, slug);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop limits privacy events to the time the
		// activity is started.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		BusProvider.getInstance().unregister(this);
	}
	@Subscribe public void onShowPrivacyEvent(ShowPrivacyEvent event) {

		if(mIsTablet){ //if tablet then show the fragment
			showPrivacyFragment();
		}
		else{ // if not launch the activity
			Intent i = new Intent(this, PrivacyActivity.class);
			startActivity(i);
		}
	}
	
	/**
	 * If the launch intent carries a non-empty notificationId, reports that notification as
	 * opened. Push registration then starts only when checkPlayServices succeeds.
	 */
	public void checkGCM() {
		if (getIntent().getExtras() != null && getIntent().hasExtra("notificationId")
				&& !TextUtils.isEmpty(getIntent().getExtras().getString("notificationId"))) {

			Log.e("opened notification", getIntent().getExtras().getString("notificationId"));
			GCMManager gcmmgr = new GCMManager();
			gcmmgr.new Notification_Opened().startRequest(getIntent().getExtras().getString("notificationId"));
		}
		
		if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
	}
	
	/**
	 * Returns true only on SUCCESS. A user-recoverable error shows the Play services resolution
	 * dialog; any other error finishes this activity. Both cases return false, so checkGCM starts
	 * no registration service.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("gcm", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
}
