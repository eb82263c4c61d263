/*
 * Shows a grid of recipes through a tablet or phone adapter, chosen from the isTablet boolean
 * resource, and passes a tapped recipe with its day of the week to the hosting activity through
 * DetailsRecipeInterface. When no list was saved, onCreateView starts a RecipeLoader with this
 * fragment as its callback; returnRecipes stores the list and fills the adapter, loadError shows
 * an alert, and both stop the loading indicator. Once loaded, the list goes into the saved state
 * and comes back in onCreate, so recreation skips the network load.
 */
package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.adapters.RecipesAdapter;
import fic.pt24kitchen.app.adapters.RecipesAdapterTablet;
import fic.pt24kitchen.app.classes.Recipe;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import fic.pt24kitchen.app.loaders.RecipeLoader;
import fic.pt24kitchen.app.utils.GoogleTracker;
import fic.pt24kitchen.app.views.LoadingIndicator;

import java.util.ArrayList;

public final class RecipesFragment extends SherlockFragment implements RecipeLoader.RecipesLoaded,
		RecipeLoader.NetworkError {
	private static final String KEY_CONTENT = "KEY_CONTENT";

	private GridView gridView;
	private RecipesAdapter mAdapter;
	private RecipesAdapterTablet mTabletAdapter;
	private ArrayList<Recipe> mRecipesList;
	private RecipeLoader mLoader;
	/**
	 * Decides which adapter was made; the other one stays null, so every adapter use branches on
	 * this flag.
	 */
	private boolean mIsTablet;
	private LoadingIndicator loadingIndicator;

	/**
	 * Returns a new instance of this fragment.
	 */
	public static RecipesFragment newInstance() {
		return new RecipesFragment();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CONTENT)) {
				// The unchecked cast matches the ArrayList written with putSerializable in
				// onSaveInstanceState.
				mRecipesList = (ArrayList<Recipe>) savedInstanceState.getSerializable(KEY_CONTENT);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics
		GoogleTracker.trackEvents(GoogleTracker.TrackerName.APP_TRACKER, getString(R.string.screen_my_recipes), null, null, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before the load finishes, so a fragment recreated mid-load starts a new
		// load.
		if (mRecipesList != null) {
			outState.putSerializable(KEY_CONTENT, mRecipesList);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mIsTablet = getResources().getBoolean(R.bool.isTablet);
		if (mIsTablet) {
			mTabletAdapter = new RecipesAdapterTablet(getActivity().getApplicationContext(),
					true);
			if (mRecipesList != null) {
				mTabletAdapter.setRecipeList(mRecipesList);
			}
		} else {
			mAdapter = new RecipesAdapter(getActivity().getApplicationContext(), true);
			if (mRecipesList != null) {
				mAdapter.setRecipeList(mRecipesList);
			}
		}

		View parentView = inflater.inflate(R.layout.fragment_recipe_list, null);
		gridView = (StickyGridHeadersGridView) parentView.findViewById(R.id.gridView);
		// StickyGridHeadersGridView is used through the plain GridView type for the adapter and
		// click listener.
		gridView.setAdapter(mIsTablet ? mTabletAdapter : mAdapter);
		loadingIndicator = (LoadingIndicator) parentView.findViewById(R.id.loadingIndicator);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {

				// The position indexes mRecipesList directly, so it must follow list order; with
				// 10 recipes, position 10 falls outside and the tap is ignored, as it is when the
				// fragment is detached.
				if (position < 0 || position >= mRecipesList.size()
						|| getActivity() == null) {
					return;
				}
				((DetailsRecipeInterface) getActivity()).returnRecipe(
						mRecipesList.get(position), mIsTablet ? mTabletAdapter
								.getDayOfTheWeek(position) : mAdapter.getDayOfTheWeek(position));
			}
		});

		// A restored list is already in the adapter, so the loader and indicator start only when
		// there is none.
		if (mRecipesList == null) {
			mLoader = new RecipeLoader(this);
			mLoader.loadRecipes();
			loadingIndicator.startLoading();
		}

		return parentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (!mIsTablet) {
			// Phones only: the top padding is replaced by a dimension resource while the other
			// three sides are kept.
			gridView.setPadding(gridView.getPaddingLeft(), getResources().getDimensionPixelSize(
					R.dimen.recipes_top_button_padding), gridView.getPaddingRight(),
					gridView.getPaddingBottom());
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		loadingIndicator.stopLoading();
	}

	@Override
	public void returnRecipes(ArrayList<Recipe> recipesList) {
		// The adapter is picked by mIsTablet, which onCreateView sets before it starts the loader
		// that calls back here.
		mRecipesList = recipesList;
		if (mIsTablet) {
			mTabletAdapter.setRecipeList(mRecipesList);
		} else {
			mAdapter.setRecipeList(mRecipesList);
		}
		
		loadingIndicator.stopLoading();
	}

	/**
	 * The host activity is cast to this interface on each tap, so an activity that does not
	 * implement it throws ClassCastException.
	 */
	public interface DetailsRecipeInterface {
		public void returnRecipe(Recipe recipe, int dayOfTheWeek);
	}

	@Override
	public void loadError(int error) {
		// Once a rotation or leaving the screen has detached the fragment, there is nowhere to show this.
		if (getActivity() == null) {
			return;
		}
		// Crouton needs a live activity, which the check above ensures.
		Crouton.makeText(getActivity(), getString(R.string.network_error_message),
				Style.ALERT).show();
		
		loadingIndicator.stopLoading();

	}

}
