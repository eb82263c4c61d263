/*
 * End-to-end Robolectric tests of the recipe screens reached from the main menu, on a screen tall
 * enough for every grid and list row to be laid out as a child view. Expected values are worked
 * out independently from the server's recipes.xml resource: `served` picks the recipe for a day as
 * the epoch day modulo the recipe count, and `weekday` maps a day to its index in the Monday-first
 * day names. `opened` taps a menu item and `started` builds whatever activity an intent names.
 * `setUp` starts the server, sets the country to "pt" and clears the DatabaseHelper singleton.
 * RecipeRulesTest reuses this setUp and the static helpers.
 */
package fic.pt24kitchen.app.recipes;

import static fic.pt24kitchen.app.Await.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import fic.pt24kitchen.app.MainActivity;
import fic.pt24kitchen.app.MyRecipesActivity;
import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.RecipeDetailsActivity;
import fic.pt24kitchen.app.classes.DatabaseHelper;
import fic.pt24kitchen.app.classes.Ingredient;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.loaders.RecipeLoader;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.views.CustomScrollView;
import stubserver.KitchenServer;

/** The recipe jobs on a phone tall enough to lay out the whole week, from the main menu on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class RecipeJobsTest {

	/**
	 * The application context shared by the preference and database calls.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// Every screen here loads its recipes from the stub server.
		KitchenServer.start();
		mApp = RuntimeEnvironment.getApplication();
		// Country "pt" decides which saved recipes the lists show.
		AndroidUtils.setCountryCode(mApp, "pt");
		// The helper is a process-wide singleton; each test has a fresh data directory.
		java.lang.reflect.Field instance = DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field makes the next `getHelper` create a helper on this test's
		// database.
		instance.set(null, null);
	}

	/** The recipe the server serves for the day that many days ago (data file order, epoch day mod count). */
	static Element served(int daysAgo) throws Exception {
		NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(KitchenServer.class.getResourceAsStream("recipes.xml")).getElementsByTagName("recipe");
		// For example, with 10 recipes and an epoch day of 23, the recipe at index 23 mod 10 = 3
		// is served; `floorMod` keeps the index from going negative.
		return (Element) all.item((int) Math.floorMod(LocalDate.now().minusDays(daysAgo).toEpochDay(), (long) all.getLength()));
	}

	static String text(Element e, String tag) {
		// Text of the first element with that tag anywhere under `e`; a missing tag gives a null
		// item and a NullPointerException.
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** Index in days_of_the_week_array (Monday first) of the day that many days ago. */
	static int weekday(int daysAgo) {
		// Monday's value 1 becomes 0 and Sunday's 7 becomes 6.
		return LocalDate.now().minusDays(daysAgo).getDayOfWeek().getValue() - 1;
	}

	/** Taps a main menu item (the list's first row is its header) and starts the screen it asks for. */
	static Activity open(int menuIndex) throws Exception {
		return opened(menuIndex).get();
	}

	static ActivityController<? extends Activity> opened(int menuIndex) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) main.findViewById(R.id.listView)).performItemClick(null, menuIndex + 1, 0);
		// The tap only records an intent; the screen is built from it here.
		return started(shadowOf(main).getNextStartedActivity());
	}

	static Activity start(Intent intent) throws Exception {
		return started(intent).get();
	}

	static ActivityController<? extends Activity> started(Intent intent) throws Exception {
		// The activity class is looked up by name, so any screen can be started; `asSubclass`
		// throws if the name is not an Activity.
		Class<?> screen = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
	}

	static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void todayShowsTheServedRecipeOnTodaysWeekday() throws Exception {
		ActivityController<? extends Activity> controller = opened(0);
		Activity activity = controller.get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Two child pages appear once the recipe has loaded.
		await(() -> pager.getChildCount() == 2);
		Element recipe = served(0);
		assertEquals(text(recipe, "name"), shown(pager, R.id.nameTextView));
		// Today's day name must come from the weekday of the day served, not from a fixed slot.
		assertEquals(activity.getResources().getStringArray(R.array.days_of_the_week_array)[weekday(0)],
				shown(pager, R.id.dayTextView));

		ListView ingredients = (ListView) pager.findViewById(R.id.listView);
		NodeList names = recipe.getElementsByTagName("ingredient");
		// The list holds two rows besides the ingredients, and the ingredients start at position
		// 1, as the loop below reads them.
		assertEquals(names.getLength() + 2, ingredients.getCount());
		for (int i = 0; i < names.getLength(); i++) {
			assertEquals(text((Element) names.item(i), "name"), ((Ingredient) ingredients.getItemAtPosition(i + 1)).name);
		}

		// the prepare page, recreated (rotation), still shows the preparation; a late load error
		// reaches the old screen
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is taken before `recreate` so the late error below is sent to the old one.
		Fragment old = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.detailsLayout);
		ViewPager recreated = (ViewPager) controller.recreate().get().findViewById(R.id.pager);
		shadowOf(Looper.getMainLooper()).idle();
		WebView prepare = null;
		// The prepare page is the one whose view is a CustomScrollView; its WebView holds the
		// preparation.
		for (int i = 0; i < recreated.getChildCount(); i++) {
			// each page's view sits in the support library's wrapper
			View page = ((ViewGroup) recreated.getChildAt(i)).getChildAt(0);
			if (page instanceof CustomScrollView) {
				prepare = (WebView) page.findViewById(R.id.descriptionWebView);
			}
		}
		// The recreated page must still contain the recipe's description.
		assertTrue(shadowOf(prepare).getLastLoadDataWithBaseURL().data.contains(text(recipe, "description")));
		((RecipeLoader.NetworkError) old).loadError(RecipeLoader.NETWORK_ERROR);
	}

	@Test
	public void lastWeekShowsTheServedWeekAndOpensATappedDay() throws Exception {
		ActivityController<? extends Activity> controller = opened(1);
		Activity activity = controller.get();
		final GridView grid = (GridView) activity.findViewById(R.id.gridView);
		// 14 children means 7 header rows plus 7 recipe cells have been laid out.
		await(() -> grid.getChildCount() == 14);
		String[] days = activity.getResources().getStringArray(R.array.days_of_the_week_array);
		for (int i = 0; i < 7; i++) {
			// Each recipe sits under its own header row.
			View cell = grid.getChildAt(2 * i + 1);
			Element recipe = served(i);
			assertEquals(text(recipe, "name"), shown(cell, R.id.nameTextView));
			assertEquals(days[weekday(i)], shown(cell, R.id.dayTextView));
			// The description line is the slug attribute of the first value element, then the
			// portions and " persons".
			assertEquals(((Element) recipe.getElementsByTagName("value").item(0)).getAttribute("slug") + ", "
					+ text(recipe, "portions") + " persons", shown(cell, R.id.descriptionTextView));
		}

		// Cell index 2 × 3 + 1 = 7 is the recipe from three days ago.
		View cell = grid.getChildAt(2 * 3 + 1);
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(text(served(3), "slug"),
				((Recipe) details.getSerializableExtra(RecipeDetailsActivity.RECIPE_EXTRA_KEY)).slug);
		// The -9 default makes a missing day extra fail instead of matching by chance.
		assertEquals(weekday(3), details.getIntExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, -9));
		// The started details screen shows the day name for that weekday.
		assertEquals(days[weekday(3)], shown(start(details).findViewById(R.id.pager), R.id.dayTextView));

		activity.findViewById(R.id.myRecipesButton).performClick();
		assertEquals(MyRecipesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a load that fails after a rotation reaches the old, detached list
		Fragment old = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.detailsLayout);
		// Passes as long as the late error sent to the old fragment throws nothing.
		controller.recreate();
		((RecipeLoader.NetworkError) old).loadError(RecipeLoader.NETWORK_ERROR);
	}

	@Test
	public void favouriteSwitchIsBehindThePurchaseAndEveryOpenPageFollowsIt() throws Exception {
		Intent intent = new Intent(mApp, RecipeDetailsActivity.class).putExtra(RecipeDetailsActivity.SLUG_EXTRA_KEY, "caldo-verde")
				.putExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, -2);
		final View locked = start(intent).findViewById(R.id.pager);
		await(() -> locked.findViewById(R.id.addToLayout) != null);
		// Without the purchase the favourite controls stay hidden.
		assertEquals(View.GONE, locked.findViewById(R.id.addToLayout).getVisibility());

		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("PURCHASE_KEY", true).commit();
		// Two separate detail screens for the same recipe, to check that a change made in one
		// shows in the other.
		final View first = start(intent).findViewById(R.id.pager);
		final View second = start(intent).findViewById(R.id.pager);
		await(() -> first.findViewById(R.id.addToFavSwitch) != null && second.findViewById(R.id.addToFavSwitch) != null);
		assertEquals(View.VISIBLE, first.findViewById(R.id.addToLayout).getVisibility());
		CompoundButton other = (CompoundButton) second.findViewById(R.id.addToFavSwitch);
		DatabaseHelper helper = DatabaseHelper.getHelper(mApp);
		// The first click saves the recipe and the second removes it; each time the other screen's
		// switch follows and the table holds 1, then 0, matching rows.
		for (boolean on : new boolean[] { true, false }) {
			first.findViewById(R.id.addToFavSwitch).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(on, other.isChecked());
			assertEquals(on ? 1 : 0, rows(helper.getRecipeList("pt", "Caldo verde")));
		}
	}

	@Test
	public void myRecipesListsTheCountrysSavedRecipesAndOpensOneBySlug() throws Exception {
		DatabaseHelper helper = DatabaseHelper.getHelper(mApp);
		// Only the "pt" row should be listed, since setUp set the country to "pt".
		helper.addRecipe(recipe("arroz-doce", "Arroz doce"), "pt");
		helper.addRecipe(recipe("stamppot", "Stamppot"), "nl");

		Activity activity = open(2);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		assertEquals("Arroz doce", shown(list.getChildAt(0), android.R.id.text1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("arroz-doce", details.getStringExtra(RecipeDetailsActivity.SLUG_EXTRA_KEY));
		// A recipe opened from My recipes carries day -2.
		assertEquals(-2, details.getIntExtra(RecipeDetailsActivity.DAY_EXTRA_KEY, 0));
	}

	static int rows(android.database.Cursor cursor) {
		try {
			return cursor.getCount();
		} finally {
			// The cursor is closed even when `getCount` throws.
			cursor.close();
		}
	}

	static Recipe recipe(String slug, String name) {
		Recipe recipe = new Recipe();
		recipe.slug = slug;
		recipe.name = name;
		// Only the slug, the name and an empty attribute map are set.
		recipe.attributesHashMap = new java.util.HashMap<String, ArrayList<String>>();
		return recipe;
	}
}
