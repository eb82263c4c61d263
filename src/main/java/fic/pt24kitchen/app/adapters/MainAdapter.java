/*
 * Feeds the main menu list from the menu_items_array string resource, one row per entry, each with
 * its text and, where one is mapped, an icon. Icons are matched to entries by name through a map
 * built once in the constructor from two index-aligned resource arrays. After setSelectedPosition
 * is called, the selected row gets the dark green background and every other row light green.
 */
package fic.pt24kitchen.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.utils.AndroidUtils;

import java.util.HashMap;

public class MainAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private String[] menuList;
	/**
	 * At -1 no background is set in getView, so rows keep the one from their layout until a
	 * position is chosen.
	 */
	private int selectedPosition = -1;
	private Resources mRes;
	private HashMap<String, Integer> iconsHashMap;

	public static class ViewHolder {

		TextView itemTextView;
		ImageView iconImageView;

	}

	public MainAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		menuList = context.getResources().getStringArray(R.array.menu_items_array);
		mRes = context.getResources();
		iconsHashMap = getIcons(mRes);
	}

	@Override
	public int getCount() {
		return menuList.length;
	}

	@Override
	public String getItem(int position) {
		return menuList[position];
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_item_row, null);

			viewHolder = new ViewHolder();
			viewHolder.itemTextView = (TextView) convertView
					.findViewById(R.id.itemTextView);
			viewHolder.iconImageView = (ImageView) convertView
					.findViewById(R.id.iconImageView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.itemTextView.setText(menuList[position]);
		AndroidUtils.setRobotoFont(mContext, viewHolder.itemTextView);

		if (selectedPosition != -1) {
			convertView.setBackgroundResource(selectedPosition == position ? R.color.dark_green
					: R.color.light_green);
		}

		// The icon is looked up by the entry's text, not its position.
		if (iconsHashMap.get(menuList[position]) != null)
			viewHolder.iconImageView.setImageDrawable(mRes
					.getDrawable(iconsHashMap.get(menuList[position])));
		return convertView;

	}

	/**
	 * Pairs the name at each index with the drawable at the same index of icons_array, so the two
	 * arrays must stay in the same order. An index past the end of icons_array gets the default
	 * -1, and a repeated name keeps the later id.
	 */
	private HashMap<String, Integer> getIcons(Resources res) {
		HashMap<String, Integer> iHashMap = new HashMap<String, Integer>();

		TypedArray drawableIds = res.obtainTypedArray(R.array.icons_array);
		String[] drawableNames = res.getStringArray(R.array.menu_items_array);
		for (int index = 0; index < drawableNames.length; index++) {
			iHashMap.put(drawableNames[index], drawableIds.getResourceId(index,
					-1));
		}
		// The ids are already copied into the map, so the TypedArray can be released here.
		drawableIds.recycle();

		return iHashMap;
	}

}
