/*
 * Phone screen for one recipe, built from the launch extras. A serialized Recipe takes precedence
 * over a slug, and the day extra is passed to the fragment in both cases. With no extras at all,
 * it shows a default RecipeDetailsFragment under today's title. The fragment is put in place only
 * on first creation.
 */
package fic.pt24kitchen.app;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.fragments.RecipeDetailsFragment;

@SuppressWarnings("deprecation")
public class RecipeDetailsActivity extends CustomActivity {

	public static final String RECIPE_EXTRA_KEY = "recipe";
	public static final String SLUG_EXTRA_KEY = "slug";

	public static final String DAY_EXTRA_KEY = "day";
	private RecipeDetailsFragment detailsFragment;
	private Recipe recipe;

	private String slug;
	private int weekDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.activity_recipe_details);

		setTheme(R.style.Theme_PageIndicatorDefaults1);

		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {

			// getInt gives 0 when no day extra was sent.
			weekDay = extras.getInt(DAY_EXTRA_KEY);
			if(extras.containsKey(RECIPE_EXTRA_KEY)){
				recipe = (Recipe) extras.getSerializable(RECIPE_EXTRA_KEY);
				detailsFragment = RecipeDetailsFragment.newInstance(recipe, weekDay);

			}
			else if(extras.containsKey(SLUG_EXTRA_KEY)){
				slug = extras.getString(SLUG_EXTRA_KEY);
				detailsFragment = RecipeDetailsFragment.newInstance(slug, weekDay);
			}
		} else {
			detailsFragment = new RecipeDetailsFragment();
			getSupportActionBar().setTitle(getString(R.string.today));
		}

		// On re-creation the restored fragment stays in place and the detailsFragment built above
		// goes unused.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.detailsLayout, detailsFragment);

			ft.commit();
		}
	}
}
