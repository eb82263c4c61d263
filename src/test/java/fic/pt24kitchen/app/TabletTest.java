/*
 * Robolectric test of MainActivity in a landscape tablet configuration, where screens open in the
 * detailsLayout slot next to the menu. slot idles the looper and returns the single visible
 * fragment in that slot. up reads whether the action bar shows the home-as-up option, and
 * shownRecipe polls until the named recipe appears, then returns its day label. The test walks
 * through last week's grid, a recipe, a recreation, a slug, back, the privacy event and the home
 * button, checking the slot and the up state at each step.
 */
package fic.pt24kitchen.app;

import static fic.pt24kitchen.app.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.fragments.PrivacyFragment;
import fic.pt24kitchen.app.fragments.RecipeDetailsFragment;
import fic.pt24kitchen.app.fragments.RecipesFragment;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.BusProvider;
import fic.pt24kitchen.events.ShowPrivacyEvent;
import stubserver.KitchenServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TabletTest {

	/** The one visible screen in the details slot. */
	private static Fragment slot(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment shown = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getId() == R.id.detailsLayout && f.isVisible()) {
				// Fails as soon as a second visible fragment is found in the slot.
				assertTrue(shown == null);
				shown = f;
			}
		}
		return shown;
	}

	private static boolean up(MainActivity activity) {
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	/** Waits for the recipe's name in the slot and returns the slot's day label. */
	private static TextView shownRecipe(MainActivity activity, String name) throws Exception {
		await(() -> {
			View page = slot(activity).getView().findViewById(R.id.nameTextView);
			return page != null && name.equals(((TextView) page).getText().toString());
		});
		return (TextView) slot(activity).getView().findViewById(R.id.dayTextView);
	}

	@Test
	public void lastWeekRecipeOpensInTheSlotAndBackReturnsToTheGrid() throws Exception {
		KitchenServer.start();
		AndroidUtils.setCountryCode(RuntimeEnvironment.getApplication(), "pt");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertTrue(slot(main) instanceof RecipeDetailsFragment);

		ListView menu = (ListView) main.findViewById(R.id.listView);
		// Position 2 is the second menu item, last week, because the header takes position 0.
		menu.performItemClick(null, 2, 0);
		// the header row is no menu item: last week stays highlighted
		menu.performItemClick(null, 0, 0);
		// Row 2 must keep the dark_green highlight color after the header click.
		assertEquals(main.getResources().getColor(R.color.dark_green),
				((ColorDrawable) menu.getAdapter().getView(2, null, menu).getBackground()).getColor());
		assertTrue(slot(main) instanceof RecipesFragment);
		assertFalse(up(main));
		GridView grid = (GridView) slot(main).getView().findViewById(R.id.gridView);
		// The grid fills only once the recipe list has loaded from the server.
		await(() -> grid.getCount() > 0);
		// tap the last recipe (six days ago) among the grid's headers and fillers
		int position = -1;
		int index = -1;
		// position ends on the last Recipe item, and index counts the recipes before it; for
		// example, seven recipes give index 6.
		for (int i = 0; i < grid.getCount(); i++) {
			if (grid.getAdapter().getItem(i) instanceof Recipe) {
				position = i;
				index++;
			}
		}
		Recipe recipe = (Recipe) grid.getAdapter().getItem(position);
		grid.performItemClick(null, position, 0);
		String[] days = main.getResources().getStringArray(R.array.days_of_the_week_array);
		// Calendar numbers Sunday 1 through Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and
		// Sunday 1 to 6.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0
		// The expected label is index days back from today, wrapped round the week; for example,
		// today Wednesday 2 and index 6 give (2 - 6 + 7) % 7 = 3, Thursday.
		assertEquals(days[(today - index + 7) % 7], shownRecipe(main, recipe.name).getText().toString());
		assertTrue(up(main));

		// After recreation the slot must still show the same recipe, with up still on.
		controller.recreate();
		main = controller.get();
		shownRecipe(main, recipe.name);
		assertTrue(up(main));
		// a slug replaces the recipe in the same slot
		main.returnSlug(recipe.slug);
		// A recipe opened by slug must keep the up option but hide its day label.
		assertEquals(View.GONE, shownRecipe(main, recipe.name).getVisibility());
		assertTrue(up(main));

		// Sends a full back press, down then up, which must return to the grid without finishing
		// the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(slot(main) instanceof RecipesFragment);
		assertFalse(up(main));
		assertFalse(main.isFinishing());

		// Posting the event on the shared bus must put a PrivacyFragment into the slot and turn up
		// on.
		BusProvider.getInstance().post(new ShowPrivacyEvent());
		assertTrue(slot(main) instanceof PrivacyFragment);
		assertTrue(up(main));
		// The home button must return to the grid, as back does.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(slot(main) instanceof RecipesFragment);
		assertFalse(up(main));
		// Runs the rest of the lifecycle so the activity is torn down before the next test.
		controller.pause().stop().destroy();
	}
}
