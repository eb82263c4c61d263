/*
 * Fills a two-line list with the name and course columns of the cursor that
 * DatabaseHelper.getRecipeList returns for the stored country code. The adapter is built in
 * onActivityCreated with no cursor, so the list shows its empty text until onResume supplies one.
 * The cursor is swapped in on each resume and dropped when the view goes. A tap reads the slug
 * column at the tapped row and passes it to the host through FavRecipeInterface.
 */
package fic.pt24kitchen.app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.classes.DatabaseHelper;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.utils.GoogleTracker;

/**
 * Lists the recipes saved for the current country; a tap hands the recipe's slug to the host
 * activity, which must implement FavRecipeInterface.
 */
public final class MyRecipesFragment extends SherlockListFragment {

	private SimpleCursorAdapter mAdapter;

	public interface FavRecipeInterface {
		public void returnSlug(String slug);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.my_recipes_empty));
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
				new String[] { DatabaseHelper.NAME, DatabaseHelper.COURSE },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		setListAdapter(mAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Analytics
		GoogleTracker.trackEvents(GoogleTracker.TrackerName.APP_TRACKER, getString(R.string.screen_my_recipes), null, null, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every return, since favourites change on the recipe screens.
		mAdapter.changeCursor(DatabaseHelper.getHelper(getActivity().getApplicationContext()).getRecipeList(
				AndroidUtils.getCountryCode(getActivity().getApplicationContext()), ""));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor closes the cursor it replaces, so the cursor from the last resume is
		// released along with the view.
		mAdapter.changeCursor(null);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		// The adapter's one cursor is shared by all rows, so it must be moved to the tapped
		// position before its slug column is read.
		cursor.moveToPosition(position);
		((FavRecipeInterface) getActivity()).returnSlug(cursor.getString(cursor.getColumnIndex(DatabaseHelper.SLUG)));
	}
}
