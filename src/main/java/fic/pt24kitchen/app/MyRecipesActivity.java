/*
 * Phone screen for saved recipes: it hosts a MyRecipesFragment and, when that fragment reports a
 * slug, opens RecipeDetailsActivity for it. The fragment is added only when there is no saved
 * state, since the fragment manager restores it on re-creation.
 */
package fic.pt24kitchen.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fic.pt24kitchen.app.fragments.MyRecipesFragment;
import fic.pt24kitchen.app.utils.AppConstants;

@SuppressWarnings("deprecation")
public class MyRecipesActivity extends CustomActivity implements MyRecipesFragment.FavRecipeInterface {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		getSupportActionBar().setTitle(getString(R.string.my_recipes));
		setContentView(R.layout.activity_my_recipes);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			MyRecipesFragment mFragment = new MyRecipesFragment();
			
			ft.replace(R.id.detailsLayout, mFragment);
			ft.commit();
		}
	}

	@Override
	public void returnSlug(String slug) {
		// No recipe extra is set, so RecipeDetailsActivity takes its slug branch.
		Intent intent = new Intent(this, RecipeDetailsActivity.class);
		intent.putExtra(RecipeDetailsActivity.SLUG_EXTRA_KEY, slug);
		// HIDE matches the day MainActivity passes when a recipe is opened by slug.
		intent.putExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, AppConstants.Day.HIDE);
		this.startActivity(intent);
		
	}

}
