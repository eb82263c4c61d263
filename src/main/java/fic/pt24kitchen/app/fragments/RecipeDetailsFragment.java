/*
 * Keeps a recipe, the slug it came from and a day value in fields that are restored from saved
 * state when there is any, else from the arguments set by either newInstance. When the view is
 * built with a recipe already in hand, it shows it at once. Otherwise it starts a RecipeLoader and
 * the loading indicator, and the loader answers through returnRecipe or loadError. showRecipe
 * fills a four-page ViewPager through the child fragment manager, and the last page is chosen once
 * per call by whether a video may be shown.
 */
package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.AppLogic;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.loaders.RecipeLoader;
import fic.pt24kitchen.app.utils.AppConstants;
import fic.pt24kitchen.app.views.LoadingIndicator;

/**
 * Shows one recipe on pages: resume, ingredients, preparation, then the video or the website.
 * Without a recipe it loads one, by slug when given one, else the recipe of the day.
 */
public final class RecipeDetailsFragment extends SherlockFragment implements RecipeLoader.RecipeLoaded,
		RecipeLoader.NetworkError {

	private static final String KEY_RECIPE = "KEY_RECIPE";
	private static final String KEY_SLUG = "KEY_SLUG";
	private static final String KEY_DAY = "KEY_DAY";

	private Recipe mRecipe;
	private String mSlug;
	/**
	 * Index into days_of_the_week_array, AppConstants.Day.TODAY or AppConstants.Day.HIDE.
	 */
	private int mDay = AppConstants.Day.TODAY;
	private RecipeLoader mLoader;
	private ViewPager mViewPager;
	private LoadingIndicator loadingIndicator;

	/**
	 * For callers that already hold the recipe: the slug stays null, so onCreateView shows the
	 * recipe without loading it.
	 */
	public static RecipeDetailsFragment newInstance(Recipe recipe, int day) {
		RecipeDetailsFragment fragment = new RecipeDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_RECIPE, recipe);
		args.putInt(KEY_DAY, day);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * For callers that only know a slug: mRecipe stays null, so onCreateView loads the recipe by
	 * this slug.
	 */
	public static RecipeDetailsFragment newInstance(String slug, int day) {
		RecipeDetailsFragment fragment = new RecipeDetailsFragment();
		Bundle args = new Bundle();
		args.putString(KEY_SLUG, slug);
		args.putInt(KEY_DAY, day);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so a recipe that was loaded after creation survives
		// a rotation; onSaveInstanceState writes the same three keys. If no day was stored, it
		// falls back to TODAY.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		if (state != null) {
			mRecipe = (Recipe) state.getSerializable(KEY_RECIPE);
			mSlug = state.getString(KEY_SLUG);
			mDay = state.getInt(KEY_DAY, AppConstants.Day.TODAY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_RECIPE, mRecipe);
		outState.putString(KEY_SLUG, mSlug);
		outState.putInt(KEY_DAY, mDay);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_recipe_details, container, false);
		mViewPager = (ViewPager) parentView.findViewById(R.id.pager);
		loadingIndicator = (LoadingIndicator) parentView.findViewById(R.id.loadingIndicator);

		// A recipe from the arguments, from saved state or from an earlier load skips the network.
		if (mRecipe != null) {
			showRecipe();
		} else {
			// Kept in a field: AQuery holds the loader only weakly until its callback.
			mLoader = new RecipeLoader(this);
			if (mSlug != null) {
				mLoader.loadRecipe(mSlug);
			} else {
				mLoader.loadRecipeOfTheDay();
			}
			loadingIndicator.startLoading();
		}
		return parentView;
	}

	@Override
	public void returnRecipe(Recipe recipe) {
		// Stored in the field so that onSaveInstanceState keeps it and a recreated view shows it
		// without loading again.
		mRecipe = recipe;
		loadingIndicator.stopLoading();
		showRecipe();
	}

	@Override
	public void loadError(int errorCode) {
		// Once a rotation or leaving the screen has detached the fragment, there is nowhere to show this.
		if (getActivity() == null) {
			return;
		}
		Crouton.makeText(getActivity(), getString(R.string.network_error_message), Style.ALERT).show();
		loadingIndicator.stopLoading();
	}

	private void showRecipe() {
		// The same rule that hides the resume page's website button.
		final boolean showVideo = mRecipe.hasVideo
				&& (mDay == AppConstants.Day.TODAY || AppLogic.isPurchaseMade(getActivity().getApplicationContext()));

		// Example: a recipe with a video, shown for a past day, so mDay is not TODAY, gets the
		// video page only after a purchase; otherwise the fourth page is the website at
		// mRecipe.url. Because showVideo is captured as final, the choice stays fixed until
		// showRecipe runs again.
		mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return RecipeResumeFragment.newInstance(mRecipe, mDay);
				case 1:
					return RecipeIngredientsFragment.newInstance(mRecipe);
				case 2:
					return RecipePrepareFragment.newInstance(mRecipe);
				default:
					return showVideo ? RecipeVideoFragment.newInstance(mRecipe) : RecipeWebsiteFragment.newInstance(mRecipe.url);
				}
			}

			@Override
			public int getCount() {
				// Always four pages, so the default branch serves only position 3.
				return 4;
			}
		});
	}
}
