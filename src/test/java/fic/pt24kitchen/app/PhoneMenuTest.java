/*
 * Robolectric test that MainActivity on a phone locks to portrait and starts a separate activity
 * for each menu row, for a returned recipe and for a returned slug. Each check uses
 * getNextStartedActivity, which takes the intent off the queue, so each check sees only the start
 * its own click made.
 */
package fic.pt24kitchen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class PhoneMenuTest {

	@Test
	public void eachMenuItemStartsItsActivity() {
		AndroidUtils.setCountryCode(RuntimeEnvironment.getApplication(), "pt");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		ListView listView = (ListView) main.findViewById(R.id.listView);
		Class<?>[] screens = { RecipeDetailsActivity.class, RecipeListActivity.class, MyRecipesActivity.class,
				SettingsActivity.class, SubscribeActivity.class };
		// the list's first row is its header
		for (int i = 0; i < screens.length; i++) {
			// Example: i = 0 clicks list position 1, the first menu item, which must start
			// RecipeDetailsActivity.
			listView.performItemClick(null, i + 1, 0);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// recipes and slugs open activities too
		Recipe recipe = new Recipe();
		// The recipe object and day 3 must arrive unchanged as extras on the details intent.
		main.returnRecipe(recipe, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RecipeDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(recipe, intent.getSerializableExtra(RecipeDetailsActivity.RECIPE_EXTRA_KEY));
		assertEquals(3, intent.getIntExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, 0));
		main.returnSlug("s");
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("s", intent.getStringExtra(RecipeDetailsActivity.SLUG_EXTRA_KEY));
		// An intent opened from a slug carries day -2, as this assert shows.
		assertEquals(-2, intent.getIntExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, 0));
		// Runs the rest of the lifecycle so the activity is torn down before the next test.
		controller.pause().stop().destroy();
	}
}
