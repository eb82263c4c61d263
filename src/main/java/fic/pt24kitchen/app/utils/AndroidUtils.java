/*
 * Static helpers shared across screens: apply cached Roboto typefaces to every TextView under a
 * view, store and look up the user's country code in default shared preferences, and build HTML
 * pages for a recipe's description and ingredients or for privacy and newsletter text. Others
 * rewrite thumbnail URLs to larger sizes and compute a list's full pixel height. The recipe and
 * privacy builders share a header that loads Roboto-Regular.ttf from the app's files directory and
 * sizes body text by the isTablet resource. Each typeface is created once per process and reused
 * by later calls.
 */
package fic.pt24kitchen.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.Component;
import fic.pt24kitchen.app.classes.Ingredient;
import fic.pt24kitchen.app.classes.Recipe;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class AndroidUtils {

    /**
     * Created from assets on first use and kept for the process, so only the Context of the first
     * call matters.
     */
    private static Typeface robotoTypeFace;
    private static Typeface robotoTypeFaceBold;

    /**
     * Preference key shared by getCountryCode, setCountryCode and getCountryForCountryCode.
     */
    private static final String COUNTRY_CODE_KEY = "COUNTRY_KEY";

    public static void setRobotoFont(Context context, View v) {
        if (robotoTypeFace == null) {
            robotoTypeFace = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        }

        setFont(v, robotoTypeFace);
    }

    public static void setRobotoFontBold(Context context, View v) {

        if (robotoTypeFaceBold == null) {
            robotoTypeFaceBold = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
        }

        setFont(v, robotoTypeFaceBold);
    }

    public static String getCountryCode(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no country has been stored yet.
        return sharedPrefs.getString(COUNTRY_CODE_KEY, null);
    }

    public static void setCountryCode(Context context, String countryCode) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString(COUNTRY_CODE_KEY, countryCode);
        // commit blocks until the value is written to storage.
        editor.commit();
    }

    /**
     * Reads countries_array and country_codes_array as parallel arrays matched by index: a stored
     * code found at index 3 returns countries[3]. No stored code, or one absent from the codes
     * array, yields countries[1].
     */
    public static String getCountryForCountryCode(Context context) {

        String[] countries = context.getResources().getStringArray(R.array.countries_array);
        String[] countryCodes = context.getResources().getStringArray(R.array.country_codes_array);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String countryCode = sharedPrefs.getString(COUNTRY_CODE_KEY, null);

        if (countryCode != null) {
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCode.equals(countryCodes[i])) {
                    return countries[i];
                }

            }
            return  countries[1];
        }

        return countries[1];

    }

    /**
     * Walks the view tree depth-first: containers are recursed into, TextViews and their
     * subclasses such as Button get the typeface, and other views are left unchanged.
     */
    private static void setFont(View v, Typeface tf) {

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setFont(((ViewGroup) v).getChildAt(i), tf);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(tf);
        }
    }

    public static String parseUrl(String url, String text) {

        // Wraps text in an anchor pointing at url with an inline colour style; used here for
        // ingredient links.
        return "<a href=\"" + url + "\" style=\"color:rgb(252,151,46)\">" + text + "</a>";

    }

    /**
     * Builds a full HTML page: recipe.description, then an Ingredients heading, then for each
     * component an optional bold name and a bulleted ingredient list. In landscape the two parts
     * sit side by side in inline-block columns; in portrait they stack. recipe.componentsList and
     * each component's ingredientsList must be non-null.
     */
    public static String addDescriptionBlock(Recipe recipe, Context context) {

        //Para definiçoes decimais
        // Locale.US keeps '.' as the decimal separator. "#.##" keeps at most two decimals and
        // drops trailing zeros, e.g. 1.50 → "1.5" and 0.333 → "0.33".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("#.##");


        StringBuilder description = new StringBuilder();
        StringBuilder ulBuilder = new StringBuilder();

        String fontSize;
        // Body text is 16px on tablets and 14px otherwise; the title size below follows the same
        // isTablet flag at 20px and 18px.
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            fontSize = "16px";
        } else {
            fontSize = "14px";
        }

        description.append("<html><head><style>" +
                "@font-face { font-family:'Roboto-Regular';" +
                "src: url('file://");
        // The @font-face source points at Roboto-Regular.ttf inside the app's files directory, so
        // that file must exist there for the font to apply.
        description.append(context.getFilesDir().getAbsolutePath());
        description.append(
            "/Roboto-Regular.ttf');" +
                " color: #000000;" +
                "}");

        description.append(
            "body {" +
                "font-family:'Roboto-Regular';" +
                "font-size:");


        description.append(fontSize);

        description.append(";}</style></head><body style='background-color:#eeeeee'>");

        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isXLarge = context.getResources().getBoolean(R.bool.isXLarge);

        // In landscape the description column is 57% wide on xlarge screens and 54% otherwise,
        // beside a 41% ingredients column.
        if (!isPortrait)
            description.append("<div style='width:").append(isXLarge ? 57 : 54).append("%;display:inline-block;'>");

        String titleSize;

        if (context.getResources().getBoolean(R.bool.isTablet))
            titleSize = "20px";
        else
            titleSize = "18px";

        String paddingLeft;

        // The heading indent is added only in landscape, where the ingredients sit in their own
        // column.
        if (isPortrait)
            paddingLeft = "0px;";
        else
            paddingLeft = "23px;";



        // The description is inserted as-is, so it may carry its own HTML markup.
        description.append(recipe.description);

        if (!isPortrait)
            description.append("</div><div style='width:41%;display:inline-block;position:absolute;top:-10;padding-left:20px;'>");

        description.append("<p><b style='font-size:").append(titleSize).append(";padding-left:").append(paddingLeft).append(";'>");
        description.append(context.getString(R.string.ingredients)).append("</b></p>");

        int componentSize = recipe.componentsList.size();

        String amount;
        String url;

        for (int j = 0; j < componentSize; j++) {

            Component component = recipe.componentsList.get(j);

            // A component with an empty name gets no heading, but its ingredients are still
            // listed.
            if (component.name.length() > 0)
                description.append("<b>").append(component.name).append("</b><br />");

            int ingredientsSize = component.ingredientsList.size();

            if (ingredientsSize > 0) {
                // ulBuilder is reused across components; clearing it keeps one list's items from
                // repeating in the next.
                ulBuilder.setLength(0);
                ulBuilder.append("<ul>");

                for (Ingredient ingredient : component.ingredientsList) {
                    // Whole amounts print without decimals (2.0 → "2"); others go through
                    // decimalFormat (0.25 → "0.25").
                    if (ingredient.amount == (int) ingredient.amount) { // Fixing float to string issue on amount
                        amount = String.format(Locale.US, "%d", (int) ingredient.amount);
                    } else {
                        amount = decimalFormat.format(ingredient.amount);
                    }

                    if (ingredient.url != null && !TextUtils.isEmpty(ingredient.url)) {
                        url = AndroidUtils.parseUrl(ingredient.url, ingredient.name);
                    } else {
                        url = ingredient.name;
                    }

                    // An amount of zero prints only the ingredient name; otherwise amount, unit
                    // and name are shown. For example, 2.0 with unit g gives 2 g flour, and 0
                    // gives just salt.
                    if (amount.equals("0")) {
                        ulBuilder.append("<li>").append(url).append("</li>");
                    } else {
                        ulBuilder.append("<li>").append(amount).append(" ").append(ingredient.unit).append(" ").append(url)
                                .append("</li>");
                    }
                }

                ulBuilder.append("</ul>");
                description.append(ulBuilder);
            }
        }

        // Closes the landscape ingredients column opened after the description.
        if (!isPortrait)
            description.append("</div>");

        description.append("</body></html>");

        return description.toString();
    }

    /**
     * Wraps privacy in the same font header and background as the recipe page, without the column
     * layout.
     */
    public static String addPrivacyBlock(String privacy, Context context) {

        String fontSize;
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            fontSize = "16px";
        } else {
            fontSize = "14px";
        }
        StringBuilder privacyBlock = new StringBuilder();

        privacyBlock.append("<html><head><style>" +
                "@font-face { font-family:'Roboto-Regular';" +
                "src: url('file://");
        privacyBlock.append(context.getFilesDir().getAbsolutePath());
        privacyBlock.append(
                "/Roboto-Regular.ttf');" +
                        " color: #000000;" +
                        "}");

        privacyBlock.append(
                "body {" +
                        "font-family:'Roboto-Regular';" +
                        "font-size:")
                .append(fontSize).append(";}</style></head><body style='background-color:#eeeeee'>");
        privacyBlock.append(privacy).append("</body></html>");

        return privacyBlock.toString();
    }

    /**
     * Sets only the background colour; no font or size rules are added.
     */
    public static String addNewsletterBgStyle(String text, Context context) {

        StringBuilder body = new StringBuilder();

        body.append("<html><head><style>" +
                "body " +
                "{background-color:#eeeeee}")
                .append("</style></head><body>").append(text).append("</body></html>");

        return body.toString();
    }

    /**
     * Swaps the 171x112 size token in a thumbnail URL for 342x224, so img_171x112.jpg becomes
     * img_342x224.jpg. Null or empty input returns an empty string, and URLs without the token
     * come back unchanged.
     */
    public static String getSThumb(String pictureUrl) {

        if (pictureUrl != null && !TextUtils.isEmpty(pictureUrl)) {
            return pictureUrl.replace("171x112", "342x224");
        } else {
            return "";
        }
    }

    /**
     * Same rewrite as getSThumb, but to 472x308.
     */
    public static String getLThumb(String pictureUrl) {
        if (pictureUrl != null && !TextUtils.isEmpty(pictureUrl)) {
            return pictureUrl.replace("171x112", "472x308");
        } else {
            return "";
        }
    }

    /**
     * Total height that shows every row without scrolling: each row counts its height plus padding
     * on both sides, and one divider goes above, between and below the rows. With 48px rows, 8px
     * padding, 3 items and a 1px divider: 64*3 + 4*1 = 196.
     */
    public static int getListViewHeight(Context context, ListAdapter adapter) {

        int dividerSize = context.getResources().getDimensionPixelSize(R.dimen.divider_height);

        return ((context.getResources().getDimensionPixelSize(R.dimen.main_row_heights) + (context.getResources().getDimensionPixelSize(R.dimen.main_row_padding)) * 2) *
                adapter.getCount()) + (adapter.getCount() + 1) * dividerSize;
    }

    public static void addContentPadding(Context context, View contentView) {

        context.getResources().getBoolean(R.bool.isTablet);
    }
}
