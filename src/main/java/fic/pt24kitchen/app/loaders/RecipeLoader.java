/*
 * Requests recipe XML over HTTP through AQuery, walks the response with an XmlPullParser, and
 * fills Recipe objects with their components, ingredients and attribute lists. A loader is bound
 * to either a Fragment or a FragmentActivity. That host receives results by being cast to
 * RecipeLoaded, RecipesLoaded or NetworkError, so it must implement each interface it will be
 * sent. The three load methods only build a URL and start the request; AQuery then calls
 * loadedCallback by name. Parsing progress and the list-mode flag live in instance fields shared
 * across calls.
 */
package fic.pt24kitchen.app.loaders;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.Component;
import fic.pt24kitchen.app.classes.Ingredient;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class RecipeLoader {

    /**
     * Application context, used only to resolve string resources for URLs and for the
     * network-error message.
     */
    private Context mContext;
    private AQuery mAQuery;
    /**
     * Exactly one of mFragment or mActivity is set, depending on the constructor; callbacks go to
     * mActivity when it is non-null, otherwise to mFragment.
     */
    private Fragment mFragment;
    private FragmentActivity mActivity;

    /**
     * Objects being filled during parsing; after a response, mRecipe holds the last recipe seen in
     * the document.
     */
    private Recipe mRecipe;
    private Component mComponent;
    private Ingredient mIngredient;
    /**
     * Null until loadRecipes runs; once set, every later response on this loader is reported
     * through returnRecipes instead of returnRecipe.
     */
    private ArrayList<Recipe> mRecipeList;

    /**
     * Type attribute of the open attribute element and the value slugs collected for it, stored
     * into the recipe's map at the closing tag.
     */
    private String typeKey;
    private ArrayList<String> attributesValues;

    /**
     * Track whether parsing is inside a component or an ingredient element, which decides where
     * the text of a name tag goes.
     */
    private boolean componentNodeOpen = false;
    private boolean ingredientNodeOpen = false;

    /**
     * Codes passed to NetworkError.loadError: NETWORK_ERROR when the status message matches the
     * network_error string, LOAD_RECIPE_ERROR when parsing or delivery throws.
     */
    public static final int NETWORK_ERROR = 0;
    public static final int LOAD_RECIPE_ERROR = 1;


    /**
     * The fragment must already be attached, since its activity supplies the context and the
     * AQuery instance.
     */
    public RecipeLoader(Fragment fragment) {
        mFragment = fragment;
        mContext = fragment.getActivity().getApplicationContext();
        mAQuery = new AQuery(mFragment.getActivity());
    }

    public RecipeLoader(FragmentActivity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mAQuery = new AQuery(mActivity);
    }

    /**
     * Callback for single-recipe results, used while mRecipeList is null.
     */
    public interface RecipeLoaded {

        public void returnRecipe(Recipe recipe);

    }

    /**
     * Callback for list results, used once loadRecipes has created mRecipeList.
     */
    public interface RecipesLoaded {

        public void returnRecipes(ArrayList<Recipe> recipes);

    }

    public interface NetworkError {

        public void loadError(int errorCode);

    }

    /**
     * Formats recipe_url with base_url and adds type=rotd; the result arrives through returnRecipe
     * unless this loader has already run loadRecipes.
     */
    public void loadRecipeOfTheDay() {

        String url = mContext.getString(R.string.recipe_url, mContext.getString(R.string.base_url)) + "&type=rotd"; //Recipe of the day

        AjaxCallback<XmlPullParser> cb = new AjaxCallback<XmlPullParser>();
        // weakHandler finds loadedCallback by name on this object through a weak reference, so
        // renaming that method or narrowing its visibility stops results from arriving.
        cb.url(url).type(XmlPullParser.class).weakHandler(this, "loadedCallback");
        // Sends the platform's default http.agent string as the User-Agent header.
        cb.header("User-Agent",System.getProperty("http.agent"));

        mAQuery.ajax(cb);
    }

    /**
     * recipeId is appended as the recipeSlug query parameter of the recipe URL.
     */
    public void loadRecipe(String recipeId) {

        String url = mContext.getString(R.string.recipe_url, mContext.getString(R.string.base_url))
                + "&recipeSlug=" + recipeId;

        Log.e("recipe url", url);

        AjaxCallback<XmlPullParser> cb = new AjaxCallback<XmlPullParser>();
        cb.url(url).type(XmlPullParser.class).weakHandler(this, "loadedCallback");
        cb.header("User-Agent",System.getProperty("http.agent"));

        mAQuery.ajax(cb);
    }

    public void loadRecipes() {

        // Switches this loader into list mode; DEFAULT_LIMIT (6) is only the starting capacity,
        // not a cap on how many recipes are kept.
        mRecipeList = new ArrayList<Recipe>(AppConstants.DEFAULT_LIMIT);

        String url = mContext.getString(R.string.recipe_list_url, mContext.getString(R.string.base_url));

        AjaxCallback<XmlPullParser> cb = new AjaxCallback<XmlPullParser>();
        cb.url(url).type(XmlPullParser.class).weakHandler(this, "loadedCallback");
        cb.header("User-Agent",System.getProperty("http.agent"));
        // Two-second timeout, set on list requests only.
        cb.timeout(2000);

        mAQuery.ajax(cb);
    }

    /**
     * Invoked by AQuery when a request finishes. Every START_TAG is checked against all known tag
     * names, and each leaf read with nextText leaves the parser on that element's END_TAG; the
     * stale eventType keeps the END_TAG branch from running, and next() then moves past it.
     */
    public void loadedCallback(String url, XmlPullParser xpp, AjaxStatus status) {

        try {
            // A network failure is recognised by comparing the status message with the
            // network_error resource string; any other status goes on to parsing.
            if (!status.getMessage().equals(mContext.getString(R.string.network_error))) {
                int eventType = xpp.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {

                        String tagName = xpp.getName();

                        // Each recipe element starts a fresh Recipe; fields whose tags are absent
                        // keep whatever Recipe initialises them to.
                        if ("recipe".equals(tagName)) {
                            mRecipe = new Recipe();
                        }
                        if ("name".equals(tagName)) {

                            // Name text is routed by nesting: inside an ingredient it names the
                            // ingredient, inside a component but outside an ingredient it names
                            // the component, otherwise the recipe. For example, a name of Sauce
                            // directly under a component sets mComponent.name.
                            if (componentNodeOpen && !ingredientNodeOpen)
                                mComponent.name = xpp.nextText();
                            else if (ingredientNodeOpen)
                                mIngredient.name = xpp.nextText();
                            else
                                mRecipe.name = xpp.nextText();

                        }
                        if ("slug".equals(tagName)) {
                            mRecipe.slug = xpp.nextText();
                        }
                        if ("cms_recipe_id".equals(tagName)) {
                            mRecipe.recipe_id = xpp.nextText();
                        }
                        if ("clip_title".equals(tagName)) {
                            mRecipe.clip_title = xpp.nextText();
                        }
                        if ("description".equals(tagName)) {
                            mRecipe.description = xpp.nextText();
                        }
                        if ("image".equals(tagName)) {
                            mRecipe.image = xpp.nextText();
                        }
                        if ("imageiPhoneDetail".equals(tagName)) {
                            mRecipe.imageiPhoneDetail = xpp.nextText();
                        }
                        if ("imageiPadDetail".equals(tagName)) {
                            mRecipe.imageiPadDetail = xpp.nextText();
                        }
                        if ("imageiPhoneThumbnail".equals(tagName)) {
                            mRecipe.imageiPhoneThumbnail = xpp.nextText();
                        }
                        if ("imageiPadThumbnail".equals(tagName)) {
                            mRecipe.imageiPadThumbnail = xpp.nextText();
                        }
                        if ("hasVideo".equals(tagName)) {
                            // Boolean.parseBoolean gives true only for the text true, in any
                            // letter case; any other text gives false.
                            mRecipe.hasVideo = Boolean.parseBoolean(xpp.nextText());
                        }
                        if ("baseURL".equals(tagName)) {
                            mRecipe.baseURL = xpp.nextText();
                        }
                        if ("videoMPXId".equals(tagName)) {
                            mRecipe.videoId = xpp.nextText();
                        }
                        if ("portions".equals(tagName)) {
                            mRecipe.portions = xpp.nextText();
                        }
                        if ("cookTime".equals(tagName)) {
                            mRecipe.cookTime = xpp.nextText();
                        }
                        if ("preparationTime".equals(tagName)) {
                            mRecipe.preparationTime = xpp.nextText();
                        }
                        if ("calories".equals(tagName)) {
                            mRecipe.calories = xpp.nextText();
                        }
                        if ("difficulty".equals(tagName)) {
                            mRecipe.difficulty = xpp.nextText();
                        }
                        if ("forKids".equals(tagName)) {
                            mRecipe.forKids = Boolean.parseBoolean(xpp.nextText());
                        }
                        if ("forVegans".equals(tagName)) {
                            mRecipe.forVegans = Boolean.parseBoolean(xpp.nextText());
                        }
                        if ("tags".equals(tagName)) {
                            mRecipe.tags = xpp.nextText();
                        }
                        if ("url".equals(tagName)) {
                            mRecipe.url = xpp.nextText();
                        }

                        if ("components".equals(tagName)) {
                            // Lists are created at their container tags, so component elements
                            // must sit inside components and ingredient elements inside
                            // ingredients.
                            mRecipe.componentsList = new ArrayList<Component>();
                        }
                        if ("component".equals(tagName)) {
                            componentNodeOpen = true;
                            mComponent = new Component();
                        }
                        if ("ingredients".equals(tagName)) {
                            mComponent.ingredientsList = new ArrayList<Ingredient>();
                        }
                        if ("ingredient".equals(tagName)) {
                            ingredientNodeOpen = true;
                            mIngredient = new Ingredient();
                            if (xpp.getAttributeCount() > 0) {
                                // The ingredient's link is taken from its first attribute,
                                // whatever that attribute is named.
                                mIngredient.url = xpp.getAttributeValue(0);
                            }

                        }
                        if ("amount".equals(tagName)) {
                            // A non-numeric amount throws NumberFormatException, which ends
                            // parsing and reports LOAD_RECIPE_ERROR.
                            mIngredient.amount = Float.parseFloat(xpp.nextText());
                        }
                        if ("unit".equals(tagName)) {
                            mIngredient.unit = xpp.nextText();
                        }
                        if ("attributes".equals(tagName)) {
                            mRecipe.attributesHashMap = new HashMap<String, ArrayList<String>>();
                        }
                        if ("attribute".equals(tagName)) {
                            // An attribute element's type becomes the map key, and each child
                            // value element adds its slug attribute; two value children give a
                            // two-item list under that key.
                            typeKey = xpp.getAttributeValue(null, "type");
                            attributesValues = new ArrayList<String>();
                        }
                        if ("value".equals(tagName)) {
                            attributesValues.add(xpp.getAttributeValue(null, "slug"));
                        }
                    }
                    if (eventType == XmlPullParser.END_TAG) {
                        String endTagName = xpp.getName();

                        // Closing tags commit the finished ingredient to its component and the
                        // component to the recipe, and clear the nesting flags.
                        if ("ingredient".equals(endTagName)) {
                            ingredientNodeOpen = false;
                            mComponent.ingredientsList.add(mIngredient);
                        }
                        if ("component".equals(endTagName)) {
                            mRecipe.componentsList.add(mComponent);
                            componentNodeOpen = false;
                        }

                        // Recipes are collected only in list mode; in single mode mRecipe itself
                        // is the result.
                        if ("recipe".equals(endTagName) && mRecipeList != null)
                            mRecipeList.add(mRecipe);

                        // A repeated type key replaces the earlier list in the map.
                        if ("attribute".equals(endTagName))
                            mRecipe.attributesHashMap.put(typeKey, attributesValues);
                    }

                    eventType = xpp.next();

                }
                // Delivery depends on the mode, with the host cast to the matching interface.
                if (mRecipeList != null)
                    ((RecipesLoaded) (mActivity == null ? mFragment : mActivity)).returnRecipes(mRecipeList);
                else
                    ((RecipeLoaded) (mActivity == null ? mFragment : mActivity)).returnRecipe(mRecipe);

            } else {
                ((NetworkError) (mActivity == null ? mFragment : mActivity)).loadError(NETWORK_ERROR);
            }
        } catch (Exception e) {
            ((NetworkError) (mActivity == null ? mFragment : mActivity)).loadError(LOAD_RECIPE_ERROR);
            // Reported through AQuery's utility after the host has been told of the failure.
            AQUtility.report(e);
        }

    }

}
