/*
 * Shows recipes in a sticky-header grid, each cell with an image, name, optional weekday and a
 * description of course and portions. Each item is its own header section, since getHeaderId
 * returns the position. getHeaderView gives the first section a delimiter layout and the rest a
 * grid delimiter. With showDay set, position 0 is labeled with today and each later position with
 * the day before it, counting back from currentDay.
 */
package fic.pt24kitchen.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.views.CustomImageView;

import java.util.ArrayList;
import java.util.Calendar;

public class RecipesAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {

	private Context context;
	private ArrayList<Recipe> recipeList;
	private boolean mShowDay;
	private LayoutInflater inflater;
	private AQuery aQuery;
	private String[] days;
	/**
	 * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives Monday = 0 through
	 * Saturday = 5 and Sunday = -1.
	 */
	private int currentDay;
	/**
	 * Shared by every bind and cleared at the start of each getView, so one row's text never
	 * carries into the next.
	 */
	private StringBuilder attrDescription = new StringBuilder();

	private static class ViewHolder {
		CustomImageView imageView;
		TextView nameTextView;
		TextView dayTextView;
		TextView descriptionTextView;
	}

	public RecipesAdapter(Context context, boolean showDay) {
		this.context = context;
		this.mShowDay = showDay;
		inflater = LayoutInflater.from(context);
		aQuery = new AQuery(context);
		currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
		days = context.getResources()
				.getStringArray(R.array.days_of_the_week_array);
		// Starts empty so getCount works before setRecipeList is called.
		recipeList = new ArrayList<Recipe>();
	}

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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Recipe recipe = recipeList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.recipe_item_row, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.imageView = (CustomImageView) convertView
					.findViewById(R.id.holderLayout);
			viewHolder.nameTextView = (TextView) convertView
					.findViewById(R.id.nameTextView);
			viewHolder.dayTextView = (TextView) convertView
					.findViewById(R.id.dayTextView);
			viewHolder.descriptionTextView = (TextView) convertView
					.findViewById(R.id.descriptionTextView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.nameTextView.setText(recipe.name);

		AndroidUtils.setRobotoFontBold(context, viewHolder.nameTextView);
		AndroidUtils.setRobotoFontBold(context, viewHolder.dayTextView);
		AndroidUtils.setRobotoFont(context, viewHolder.descriptionTextView);

		attrDescription.setLength(0);
		if (mShowDay) {
			viewHolder.dayTextView.setText(days[getDayOfTheWeek(position)]);
		} else {
			viewHolder.dayTextView.setVisibility(View.GONE);
		}

		// With an attribute map, the description starts with its "course" values joined by ", ";
		// without a map, the plain course field is used when it is not empty.
		if (recipe.attributesHashMap != null) {
			if (recipe.attributesHashMap.keySet().size() > 0
					&& recipe.attributesHashMap.get("course") != null) {
				attrDescription.append(TextUtils.join(", ",
						recipe.attributesHashMap.get("course")));
			}
		} else {
			if (!TextUtils.isEmpty(recipe.course)) {
				attrDescription.append(recipe.course);
			}
		}

		// portions must be a numeric string, since parseInt throws on null or other text. With
		// course values "Main" and "Soup" and portions "4", the text is "Main, Soup, " followed by
		// the persons string filled with 4.
		if (Integer.parseInt(recipe.portions) > 0) {
			if (!TextUtils.isEmpty(attrDescription)) {
				attrDescription.append(", ");
			}
			attrDescription.append(context.getResources().getString(
					R.string.persons, recipe.portions, recipe.portions));
		}

		viewHolder.descriptionTextView.setText(attrDescription.toString());

		// Rebinds the shared AQuery to this row's view so the image load targets the recycled
		// cell.
		AQuery aq = aQuery.recycle(convertView);
		// The detail image is preferred; without one, a thumbnail address is derived from the main
		// image.
		String imageUrl = recipe.imageiPhoneDetail == null ? AndroidUtils
				.getSThumb(recipe.image) : recipe.imageiPhoneDetail;
		viewHolder.imageView.setImage(aq, imageUrl);
		return convertView;
	}

	/**
	 * On a Wednesday currentDay is 2, so position 0 gives 2 and position 3 gives -1 + 7 = 6. The
	 * result stays within 0 to 6 only while position is at most currentDay + 7.
	 */
	public int getDayOfTheWeek(int position) {
		return currentDay - position < 0 ? currentDay - position + 7
				: currentDay - position;
	}

	@Override
	public long getHeaderId(int position) {
		return position;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// The first header is inflated without a parent and the others against the grid, so only
		// the later ones take layout parameters from it.
		return position == 0 ? inflater.inflate(R.layout.delimiter, null)
				: inflater.inflate(R.layout.grid_delimiter, parent, false);
	}

}
