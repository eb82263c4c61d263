/*
 * Supplies recipes to a sticky-header grid. Each cell is inflated from recipe_item_row and filled
 * with the recipe's name, an optional weekday label, its ingredient and course text, cook time,
 * portions and a thumbnail. Inflated cells are reused through a ViewHolder stored as the view tag.
 * setRecipeList swaps in the data and redraws the grid. In two-column layouts, getHeaderId gives
 * each pair of positions the same header id, so every grid row gets one header.
 */
package fic.pt24kitchen.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.views.CustomImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class RecipesAdapterTablet extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	/**
	 * Holds the child views that are looked up once when a cell is inflated, so a recycled cell
	 * skips findViewById.
	 */
	public static class ViewHolder {
		CustomImageView imageView;
		TextView nameTextView;
		TextView dayTextView;
		LinearLayout iconsLayout;
		TextView ingredientsTextView;
		TextView mainCourseTextView;
		TextView portionsTextView;
		TextView cookTimeTextView;

	}

	private Context context;
	private boolean showDay;
	private LayoutInflater inflater;
	private AQuery aQuery;

	private int currentDay;
	private String[] days;
	private ArrayList<Recipe> recipeList;
	private int noOfColumns;

	public RecipesAdapterTablet(Context context, boolean showDay) {
		super();
		this.context = context;
		this.showDay = showDay;

		inflater = LayoutInflater.from(context);
		aQuery = new AQuery(context);

		// Index of today in the days array, counted from Monday
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so Monday gives 0 and Sunday gives -1.
		// getDayOfTheWeek wraps the -1, so on a Sunday position 0 maps to index 6.
		currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 2;
		days = this.context.getResources().getStringArray(
				R.array.days_of_the_week_array);

		recipeList = new ArrayList<Recipe>();
		// The isPortrait resource picks one column in portrait and two otherwise. getHeaderId
		// depends on this count.
		noOfColumns = context.getResources().getBoolean(R.bool.isPortrait) ? 1
				: 2;
	}

	/**
	 * Keeps the passed list as the backing data, so later changes to it show up on the next
	 * redraw.
	 */
	public void setRecipeList(ArrayList<Recipe> recipeList) {
		this.recipeList = recipeList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return recipeList.size();
	}

	@Override
	public Recipe getItem(int position) {
		return recipeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final Recipe recipe = recipeList.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recipe_item_row, parent,
					false);
			holder = new ViewHolder();
			holder.imageView = (CustomImageView) convertView
					.findViewById(R.id.holderLayout);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.nameTextView);
			holder.dayTextView = (TextView) convertView
					.findViewById(R.id.dayTextView);
			holder.iconsLayout = (LinearLayout) convertView
					.findViewById(R.id.iconsLayout);
			holder.ingredientsTextView = (TextView) convertView
					.findViewById(R.id.ingredientsTextView);
			holder.mainCourseTextView = (TextView) convertView
					.findViewById(R.id.mainCourseTextView);
			holder.portionsTextView = (TextView) convertView
					.findViewById(R.id.portionsTextView);
			holder.cookTimeTextView = (TextView) convertView
					.findViewById(R.id.cookTimeTextView);

			// Stores the holder on the new cell so the else branch can get it back when the cell
			// is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameTextView.setText(recipe.name);
		AndroidUtils.setRobotoFont(context, holder.nameTextView);
		AndroidUtils.setRobotoFont(context, holder.dayTextView);

		// The day label counts back from today, one day per position.
		if (showDay) {
			holder.dayTextView.setText(days[getDayOfTheWeek(position)]);
			holder.dayTextView.setVisibility(View.VISIBLE);
		} else
			holder.dayTextView.setVisibility(View.GONE);

		// A non-empty attributes map takes precedence over the flat mainIngredient and course
		// strings. Each list is joined with ", ", so ["Rice", "Fish"] shows as "Rice, Fish". An
		// empty or missing list hides its label.
		if (recipe.attributesHashMap != null
				&& recipe.attributesHashMap.keySet().size() > 0) {

			if (recipe.attributesHashMap.containsKey("main_ingredient")
					&& recipe.attributesHashMap.get("main_ingredient").size() > 0) {
				holder.ingredientsTextView.setText(TextUtils.join(", ",
						recipe.attributesHashMap.get("main_ingredient")));
				holder.ingredientsTextView.setVisibility(View.VISIBLE);

			} else {
				holder.ingredientsTextView.setVisibility(View.GONE);
			}

			if (recipe.attributesHashMap.containsKey("course")
					&& recipe.attributesHashMap.get("course").size() > 0) {
				holder.mainCourseTextView.setVisibility(View.VISIBLE);
				holder.mainCourseTextView.setText(TextUtils.join(", ",
						recipe.attributesHashMap.get("course")));
			} else {
				holder.mainCourseTextView.setVisibility(View.GONE);
			}

		} else {
			if (!TextUtils.isEmpty(recipe.mainIngredient)) {
				holder.ingredientsTextView.setText(recipe.mainIngredient);
				holder.ingredientsTextView.setVisibility(View.VISIBLE);

			} else {
				holder.ingredientsTextView.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(recipe.course)) {
				holder.mainCourseTextView.setText(recipe.course);
				holder.mainCourseTextView.setVisibility(View.VISIBLE);
			} else {
				holder.mainCourseTextView.setVisibility(View.GONE);
			}

		}

		// cookTime must not be null here. An empty string hides the label.
		if (recipe.cookTime.length() > 0) {
			holder.cookTimeTextView.setText(recipe.cookTime);
			holder.cookTimeTextView.setVisibility(View.VISIBLE);

		} else {
			holder.cookTimeTextView.setVisibility(View.GONE);
		}

		// portions must hold a decimal integer, because Integer.parseInt throws
		// NumberFormatException otherwise. Zero or a negative value hides the label.
		if (Integer.parseInt(recipe.portions) > 0) {
			holder.portionsTextView.setText(context.getResources().getString(
					R.string.persons, recipe.portions));
			holder.portionsTextView.setVisibility(View.VISIBLE);

		} else {
			holder.portionsTextView.setVisibility(View.GONE);
		}

		// Points the shared AQuery at this cell, so the image load targets the recycled view.
		final AQuery aq = aQuery.recycle(convertView);
		// Uses the iPad thumbnail when present, and otherwise a thumbnail URL that
		// AndroidUtils.getLThumb derives from the full image.
		final String imageUrl = (recipe.imageiPadThumbnail == null) ? AndroidUtils
				.getLThumb(recipe.image) : recipe.imageiPadThumbnail;
		holder.imageView.setImage(aq, imageUrl);

		return convertView;
	}

	/**
	 * Subtracts the position from today and adds 7 when the result is negative. For example, on a
	 * Wednesday currentDay is 2, so position 4 gives -2 + 7 = 5, which is Saturday.
	 */
	public int getDayOfTheWeek(int position) {
		return (currentDay - position) < 0 ? (currentDay - position) + 7
				: currentDay - position;
	}

	@Override
	public long getHeaderId(int position) {
		// With two columns, odd positions use the id of the position before them: 2 and 3 both
		// give 2, so they share a header. With one column, every position has its own header.
		return (noOfColumns == 2 && position % 2 == 1) ? position - 1
				: position;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Position 0 inflates the delimiter layout with no parent; every other header uses
		// grid_delimiter.
		return (position == 0) ? inflater.inflate(R.layout.delimiter, null)
				: inflater.inflate(R.layout.grid_delimiter, parent, false);

	}
}
