/*
 * Phone screen for last week's recipes. It hosts a RecipesFragment, opens RecipeDetailsActivity
 * for any recipe the fragment returns, and has a button that opens MyRecipesActivity. The fragment
 * is added only when there is no saved state.
 */
package fic.pt24kitchen.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.fragments.RecipesFragment;

@SuppressWarnings("deprecation")
public class RecipeListActivity extends CustomActivity implements RecipesFragment.DetailsRecipeInterface {

	/**
	 * Assigned only on first creation; after re-creation it stays null while the restored fragment
	 * is shown.
	 */
	private RecipesFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getString(R.string.last_week));
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		setContentView(R.layout.activity_recipe_list);
		
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			mFragment = new RecipesFragment();

			ft.replace(R.id.detailsLayout, mFragment);
			ft.commit();
		}
		
		// Wired on every creation, unlike the fragment, because the button comes from the freshly
		// inflated layout.
		Button myRecipesButton = (Button) findViewById(R.id.myRecipesButton);
		
		myRecipesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(RecipeListActivity.this, MyRecipesActivity.class);
				RecipeListActivity.this.startActivity(intent);
				
			}
		});
		
	}
	
	/**
	 * The list position is sent as the day extra, alongside the serialized recipe.
	 */
	private void loadRecipeDetails(Recipe recipe, int position) {
		Intent intent = new Intent(this, RecipeDetailsActivity.class);
		intent.putExtra(RecipeDetailsActivity.RECIPE_EXTRA_KEY, recipe);
		intent.putExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, position);
		this.startActivity(intent);
	}
	
	@Override
	public void returnRecipe(Recipe obj, int position) {
		loadRecipeDetails(obj, position);
	}


}
