/*
 * Binds a list of recipe ingredients to checkable rows. setIngredientList must be called before
 * the adapter is used, since getCount reads that list and the call sizes selectionStates to match.
 * Each row's checked state lives in that parallel array, not in the views, so recycled rows show
 * the right state. Each amount is formatted by fmt, and the divider is hidden on the last row.
 */
package fic.pt24kitchen.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.Ingredient;
import fic.pt24kitchen.app.utils.AndroidUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class IngredientsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Ingredient> ingredientList;
	private LayoutInflater inflater;
	private DecimalFormat decimalFormat;
	/**
	 * One flag per ingredient, index-aligned with ingredientList; an array passed to
	 * setSelectionStates must be at least as long as the list or getView throws.
	 */
	private boolean[] selectionStates;

	private static class ViewHolder {
		TextView ingredientNameTextView;
		CheckBox checkBox;
		View delimiter;
	}

	public IngredientsAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// The US locale fixes the decimal separator to a dot, and "#.##" keeps at most two
		// decimals.
		decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern("#.##");
	}

	public void setIngredientList(ArrayList<Ingredient> ingredientList) {
		this.ingredientList = ingredientList;
		selectionStates = new boolean[getCount()];
		notifyDataSetChanged();
	}

	public void checkPosition(int position) {
		selectionStates[position] = !selectionStates[position];
		notifyDataSetChanged();
	}

	/**
	 * Returns the live array rather than a copy, so a caller can keep it and hand it back through
	 * setSelectionStates.
	 */
	public boolean[] getSelectionStates() {
		return selectionStates;
	}

	public void setSelectionStates(boolean[] selectionStates) {
		this.selectionStates = selectionStates;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ingredientList.size();
	}

	@Override
	public Ingredient getItem(int position) {
		return ingredientList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Ingredient ingredient = ingredientList.get(position);
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ingredient_item_row, null);

			viewHolder = new ViewHolder();
			viewHolder.ingredientNameTextView = (TextView) convertView
					.findViewById(R.id.nameTextView);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			viewHolder.delimiter = convertView.findViewById(R.id.delimiter);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.checkBox.setTag(position);
		AndroidUtils.setRobotoFont(context, viewHolder.ingredientNameTextView);
		viewHolder.checkBox.setChecked(selectionStates[position]);
		// The listener is set again on every bind so it captures this row's current position, not
		// the one the recycled view first showed.
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkPosition(position);
			}
		});

		String number = fmt(ingredient.amount);
		// An amount of 0, or one that rounds to "0" such as 0.004, shows only the name; 2.5 with
		// unit "kg" shows "2.5 kg <name>".
		if (number.equals("0")) {
			viewHolder.ingredientNameTextView.setText(ingredient.name);
		} else {
			viewHolder.ingredientNameTextView.setText(number + " "
					+ ingredient.unit + " " + ingredient.name);
		}

		viewHolder.delimiter.setVisibility(position == getCount() - 1 ? View.GONE
				: View.VISIBLE);

		return convertView;

	}

	private String fmt(double d) {
		// A whole value such as 3.0 prints as "3"; other values go through decimalFormat, so 0.333
		// prints as "0.33".
		if (d == (int) d)
			return String.format(Locale.US, "%d", (int) d);
		else
			return decimalFormat.format(d);
	}

}
