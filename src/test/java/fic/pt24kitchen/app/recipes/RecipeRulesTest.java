/*
 * Robolectric tests of the rules behind the recipe screens: parsing by RecipeLoader,
 * DatabaseHelper's upgrade from schema 1 and its per-country rows, how amounts are shown, and how
 * grid positions map to weekdays. `setUp` borrows RecipeJobsTest's setUp, so the stub server runs,
 * the country is "pt" and the database helper is recreated. The Host activity receives
 * RecipeLoader's callbacks and keeps the last recipe and error code for the assertions.
 */
package fic.pt24kitchen.app.recipes;

import static fic.pt24kitchen.app.Await.await;
import static fic.pt24kitchen.app.recipes.RecipeJobsTest.recipe;
import static fic.pt24kitchen.app.recipes.RecipeJobsTest.rows;
import static fic.pt24kitchen.app.recipes.RecipeJobsTest.weekday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.util.Xml;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.adapters.IngredientsAdapter;
import fic.pt24kitchen.app.adapters.RecipesAdapter;
import fic.pt24kitchen.app.adapters.RecipesAdapterTablet;
import fic.pt24kitchen.app.classes.Component;
import fic.pt24kitchen.app.classes.DatabaseHelper;
import fic.pt24kitchen.app.classes.Ingredient;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.loaders.RecipeLoader;
import fic.pt24kitchen.app.utils.AndroidUtils;

/** The rules the recipe jobs rest on: parsing, the favourites table, amounts and weekdays. */
@RunWith(RobolectricTestRunner.class)
public class RecipeRulesTest {

	/**
	 * A minimal activity implementing both loader callbacks; `error` is an Integer so that null
	 * means no error has arrived yet.
	 */
	public static class Host extends FragmentActivity implements RecipeLoader.RecipeLoaded, RecipeLoader.NetworkError {
		Recipe recipe;
		Integer error;

		@Override
		public void returnRecipe(Recipe recipe) {
			this.recipe = recipe;
		}

		@Override
		public void loadError(int errorCode) {
			error = errorCode;
		}
	}

	private Application mApp;
	private RecipeLoader mLoader;

	@Before
	public void setUp() throws Exception {
		// Starts the server, sets country "pt" and clears the database helper singleton, as in
		// RecipeJobsTest.
		new RecipeJobsTest().setUp();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void loaderParsesAServedRecipeAndReportsErrors() throws Exception {
		final Host host = Robolectric.buildActivity(Host.class).setup().get();
		// AQuery holds a loader only weakly until its callback.
		mLoader = new RecipeLoader(host);
		mLoader.loadRecipe("bacalhau-com-natas");
		// The recipe arrives asynchronously through `returnRecipe`.
		await(() -> host.recipe != null);
		Recipe recipe = host.recipe;
		assertEquals("Bacalhau com natas", recipe.name);
		assertTrue(recipe.hasVideo);
		assertEquals("4", recipe.portions);
		assertEquals(2, recipe.componentsList.size());
		Component sauce = recipe.componentsList.get(1);
		assertEquals("Molho", sauce.name);
		assertEquals(2, sauce.ingredientsList.size());
		// Fractional amounts are parsed as floats, so 0.5 survives.
		assertEquals(0.5f, sauce.ingredientsList.get(0).amount, 0);
		Ingredient cod = recipe.componentsList.get(0).ingredientsList.get(0);
		// The whole number 500 prints as "500.0" because the amount is a float; the ingredient URL
		// is resolved against the stub server.
		assertEquals("500.0 g bacalhau demolhado http://localhost:8024/recipes/ingredient/bacalhau",
				cod.amount + " " + cod.unit + " " + cod.name + " " + cod.url);
		assertEquals(Arrays.asList("cod", "cream"), recipe.attributesHashMap.get("main_ingredient"));
		assertEquals(Arrays.asList("main course"), recipe.attributesHashMap.get("course"));

		// A fresh loader is used for each load.
		mLoader = new RecipeLoader(host);
		mLoader.loadRecipe("no-such-recipe");
		await(() -> host.error != null);
		// An unknown slug is reported as LOAD_RECIPE_ERROR, not as a network error.
		assertEquals(RecipeLoader.LOAD_RECIPE_ERROR, (int) host.error);

		XmlPullParser parser = Xml.newPullParser();
		// "a pinch" is not a number, so parsing this response must fail.
		parser.setInput(new StringReader("<response><recipe><name>X</name><components><component><name>C</name>"
				+ "<ingredients><ingredient><amount>a pinch</amount></ingredient></ingredients></component></components></recipe></response>"));
		// Resetting the error ensures the assertion below sees a value set by this call.
		host.error = null;
		new RecipeLoader(host).loadedCallback("u", parser, new AjaxStatus(200, "OK"));
		assertEquals(RecipeLoader.LOAD_RECIPE_ERROR, (int) host.error);
		// A null body with a network-error status maps to NETWORK_ERROR.
		new RecipeLoader(host).loadedCallback("u", null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		assertEquals(RecipeLoader.NETWORK_ERROR, (int) host.error);
	}

	@Test
	public void databaseUpgradesSchema1AndKeepsRowsPerCountry() {
		// Builds a version-1 database by hand, with no country column, so that `getHelper` below
		// has to upgrade it.
		SQLiteDatabase old = mApp.openOrCreateDatabase("database.db", 0, null);
		old.execSQL("CREATE TABLE recipes (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image TEXT, course TEXT,"
				+ " portions TEXT, cooktime TEXT, ingredients TEXT, slug TEXT)");
		old.execSQL("INSERT INTO recipes (name, slug) VALUES (?, ?)", new Object[] { "Sopa de legumes", "sopa-de-legumes" });
		old.setVersion(1);
		old.close();

		DatabaseHelper helper = DatabaseHelper.getHelper(mApp);
		// The row from before the upgrade is found under country "pt".
		assertTrue(helper.recipesExists("sopa-de-legumes", "pt"));
		helper.addRecipe(recipe("arroz-doce", "Arroz doce"), "pt");
		helper.addRecipe(recipe("arroz-de-pato", "Arroz de pato"), "nl");
		// The same slug may be saved once per country.
		helper.addRecipe(recipe("arroz-doce", "Arroz doce"), "nl");
		// Under "pt" the old soup and arroz-doce give 2 rows; the name filter "Arroz" leaves 1
		// there and 2 under "nl".
		assertEquals(2, rows(helper.getRecipeList("pt", "")));
		assertEquals(1, rows(helper.getRecipeList("pt", "Arroz")));
		assertEquals(2, rows(helper.getRecipeList("nl", "Arroz")));
		assertFalse(helper.recipesExists("arroz-de-pato", "pt"));
		// Deleting is per country, so the "pt" copy stays.
		helper.deleteRecipe("arroz-doce", "nl");
		assertTrue(helper.recipesExists("arroz-doce", "pt"));
		assertFalse(helper.recipesExists("arroz-doce", "nl"));
	}

	@Test
	public void amountsShowWholeFractionalOrNotAtAll() {
		Recipe recipe = recipe("r", "R");
		recipe.description = "";
		Component component = new Component();
		component.name = "";
		component.ingredientsList = new ArrayList<Ingredient>();
		// Each line is amount, unit, name and an optional URL; the zero amount is the case where
		// nothing but the name should show.
		for (String line : new String[] { "2 g farinha", "0.5 l leite", "0 _ sal http://salt" }) {
			String[] part = line.split(" ");
			Ingredient ingredient = new Ingredient();
			ingredient.amount = Float.parseFloat(part[0]);
			ingredient.unit = part[1];
			ingredient.name = part[2];
			ingredient.url = part.length > 3 ? part[3] : "";
			component.ingredientsList.add(ingredient);
		}
		recipe.componentsList = new ArrayList<Component>(Arrays.asList(component));

		// The HTML must show 2 without a decimal part, keep 0.5, drop the amount and unit of the
		// zero amount, and link the name to its URL.
		String html = AndroidUtils.addDescriptionBlock(recipe, mApp);
		assertTrue(html, html.contains("<ul><li>2 g farinha</li><li>0.5 l leite</li><li><a href=\"http://salt\""));
		assertTrue(html, html.contains(">sal</a></li></ul>"));
		IngredientsAdapter adapter = new IngredientsAdapter(mApp);
		adapter.setIngredientList(component.ingredientsList);
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			shown[i] = ((TextView) adapter.getView(i, null, null).findViewById(R.id.nameTextView)).getText().toString();
		}
		// The ingredients adapter follows the same rule: a zero amount shows the name alone.
		assertEquals(Arrays.asList("2 g farinha", "0.5 l leite", "sal"), Arrays.asList(shown));
	}

	@Test
	public void gridPositionsCountBackFromTodayAndWrapAtMonday() {
		RecipesAdapter phone = new RecipesAdapter(mApp, true);
		RecipesAdapterTablet tablet = new RecipesAdapterTablet(mApp, true);
		// Position n is the day n days before today, so for a Wednesday (index 2) position 3 gives
		// Sunday (index 6), wrapping back past Monday.
		for (int position = 0; position < 7; position++) {
			assertEquals(weekday(position), phone.getDayOfTheWeek(position));
			assertEquals(weekday(position), tablet.getDayOfTheWeek(position));
		}
	}
}
