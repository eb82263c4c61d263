/*
 * Shows one recipe's image and, when the image is tapped, starts VideoActivity with the recipe's
 * video and identity fields as extras. The recipe and a first-play flag are set in newInstance or
 * read back from the saved-state bundle in onCreate, so they survive recreation. onCreateView
 * loads the image through AQuery and registers a one-shot layout listener that sets the image
 * height from its measured width. The first-play flag goes out with every launch and is cleared
 * after the first tap.
 */
package fic.pt24kitchen.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.VideoActivity;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.AppConstants;

/**
 * Fragment showing the recipe image, which opens the recipe video when clicked.
 */
public final class RecipeVideoFragment extends SherlockFragment {
	private static final String KEY_CONTENT = "KEY_CONTENT";
	/**
	 * The same string is used both as the bundle key and as the intent extra name, so
	 * VideoActivity receives the flag under "firstTime".
	 */
	private static final String KEY_PLAY_FIRST_TIME = "firstTime";

	private Recipe mRecipe;
	private ImageView mImageView;
	private View contentView;
	private AQuery mAQuery;
	/**
	 * True until the image is first tapped; a restored fragment keeps the saved value, so a
	 * recreated fragment does not send true again.
	 */
	private boolean mIsFirstTime = true;

	/**
	 * Returns a new instance of this fragment for the given recipe.
	 */
	public static RecipeVideoFragment newInstance(Recipe recipe) {
		RecipeVideoFragment fragment = new RecipeVideoFragment();
		// The recipe is stored in a field, not in arguments, so after recreation it comes back
		// only from the bundle written in onSaveInstanceState.
		fragment.mRecipe = recipe;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The flag is read only when the recipe key exists; onSaveInstanceState writes both
			// keys together on every call.
			if (savedInstanceState.containsKey(KEY_CONTENT)) {
				// The value was saved with putSerializable, so Recipe must be Serializable for
				// this round trip.
				mRecipe = (Recipe) savedInstanceState.get(KEY_CONTENT);
				mIsFirstTime =  savedInstanceState.getBoolean(KEY_PLAY_FIRST_TIME);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable(KEY_CONTENT, mRecipe); 
		outState.putBoolean(KEY_PLAY_FIRST_TIME, mIsFirstTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mAQuery = new AQuery(getActivity().getApplicationContext());
		contentView = inflater.inflate(R.layout.fragment_recipe_video, null);
		mImageView = (ImageView) contentView.findViewById(R.id.imageView);
		// Registered before the image loads so the height is set on the first layout pass,
		// whatever the image's own size.
		mImageView.getViewTreeObserver().addOnGlobalLayoutListener(imageListener);
		// Needs mRecipe to be set; the two true flags let AQuery cache the image in memory and on
		// file.
		mAQuery.id(mImageView).image(mRecipe.imageiPadDetail, true, true);
		
		mImageView.setClickable(true);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
				videoIntent.putExtra("videoId", mRecipe.videoId);
				videoIntent.putExtra("clipTitle", mRecipe.clip_title);
				videoIntent.putExtra("recipeId", mRecipe.recipe_id);
				videoIntent.putExtra("recipeName", mRecipe.name);
				videoIntent.putExtra("slugRecipe", mRecipe.slug);
				// baseURL is added only when present, so the receiver finds the extra missing
				// rather than null.
				if (mRecipe.baseURL != null) {
					videoIntent.putExtra("baseURL", mRecipe.baseURL);
				}
				// The current value is sent before it is cleared: the first tap sends true and
				// every later tap sends false.
				videoIntent.putExtra(KEY_PLAY_FIRST_TIME, mIsFirstTime);
				if (mIsFirstTime) {
					mIsFirstTime = false;
				}
				startActivity(videoIntent);
			}
		});

		return contentView;
	}

	/**
	 * Height is width divided by AppConstants.IMAGE_RATIO and truncated by the int cast; for a
	 * ratio of 1.5, a 600 px wide image gets 400 px.
	 */
	ViewTreeObserver.OnGlobalLayoutListener imageListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// keep the image at a fixed aspect ratio of its width
			mImageView.getLayoutParams().height = (int) (mImageView.getWidth() / AppConstants.IMAGE_RATIO);

			// Removed after the first call, so the height is computed once and the relayout it
			// triggers does not run it again.
			mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Padding goes on the mainLayout child of the inflated view, once the view exists.
		AndroidUtils.addContentPadding(getActivity().getApplicationContext(), view.findViewById(R.id.mainLayout));
	}
}
