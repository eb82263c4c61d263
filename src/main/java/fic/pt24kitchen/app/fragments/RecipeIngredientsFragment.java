/*
 * Shows a recipe's ingredients as one list with a header and a footer, where tapping a row changes
 * that ingredient's selection in the adapter. newInstance flattens the ingredients of every
 * component into mIngredientList. onCreate builds the IngredientsAdapter and feeds it that list,
 * or the list and selection flags restored from saved state. onCreateView attaches the adapter to
 * the ListView. onSaveInstanceState writes the list and the adapter's current flags back under the
 * two keys.
 */
package fic.pt24kitchen.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.adapters.IngredientsAdapter;
import fic.pt24kitchen.app.classes.Ingredient;
import fic.pt24kitchen.app.classes.Recipe;
import fic.pt24kitchen.app.utils.AndroidUtils;
import fic.pt24kitchen.app.views.HeaderView;

import java.util.ArrayList;

/**
 * The Class RecipeIngredientsFragment.
 * 
 */
public final class RecipeIngredientsFragment extends Fragment {

    /**
     * Bundle key for the flattened ingredient list, stored as a Serializable.
     */
    private static final String KEY_CONTENT = "KEY_CONTENT";

    /**
     * Bundle key for the per-ingredient selection flags taken from the adapter.
     */
    private static final String KEY_SELECTED_POSITIONS = "KEY_SELECTED_POSITIONS";

    /**
     * Ingredients of all components in component order; filled by newInstance or by deserialising
     * saved state, and shared with the adapter.
     */
    private ArrayList<Ingredient> mIngredientList;

    private IngredientsAdapter mAdapter;

    /**
     * Selection flags restored from saved state; stays null on first creation, when the adapter
     * keeps its own.
     */
    private boolean[] mSelectionStates;

    /**
     * @param recipe
     *            The recipe whose ingredients are listed.
     * @return RecipeIngredientsFragment
     * 
     *         Factory used construct a new instance of the fragment.
     * 
     *         The ingredients of all the recipe's components are collected
     *         into a single list. Instances should be created through this
     *         method instead of the constructor.
     */
    public static RecipeIngredientsFragment newInstance(Recipe recipe) {
        RecipeIngredientsFragment fragment = new RecipeIngredientsFragment();
        fragment.mIngredientList = new ArrayList<Ingredient>();
        // Components are appended in order, so for components with 2 and 3 ingredients the list
        // holds 5, the first component's first; a recipe with no components gives an empty list.
        for (int i = 0; i < recipe.componentsList.size(); i++) {
            fragment.mIngredientList.addAll(recipe.componentsList.get(i).ingredientsList);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is ready before onCreateView, which runs after onCreate and attaches it to
        // the list.
        mAdapter = new IngredientsAdapter(getActivity().getApplicationContext());
        if (savedInstanceState != null) {
            // Selection flags are restored only when the ingredient list was also saved, so flags
            // and rows come from the same save.
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                mIngredientList = (ArrayList<Ingredient>) savedInstanceState.getSerializable(KEY_CONTENT);
                if (savedInstanceState.containsKey(KEY_SELECTED_POSITIONS)) {
                    mSelectionStates = savedInstanceState.getBooleanArray(KEY_SELECTED_POSITIONS);
                }
                mAdapter.setSelectionStates(mSelectionStates);
            }
        }
        // Either the list from newInstance or the restored copy.
        mAdapter.setIngredientList(mIngredientList);

        if (mSelectionStates != null) {
            mAdapter.setSelectionStates(mSelectionStates);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_CONTENT, mIngredientList);
        // Reads the flags from the adapter, not from mSelectionStates, so taps made since creation
        // are kept.
        outState.putSerializable(KEY_SELECTED_POSITIONS, mAdapter.getSelectionStates());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AndroidUtils.addContentPadding(getActivity().getApplicationContext(), view.findViewById(R.id.listView));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_recipe_ingredients, null);

        ListView listView = (ListView) mainLayout.findViewById(R.id.listView);

        HeaderView headerView = new HeaderView(getActivity(), null);
        headerView.setLabelTitle(getString(R.string.shopping_list));

        ImageView footer = (ImageView) inflater.inflate(R.layout.footer_list, null);

        // Header and footer are added as non-selectable before setAdapter, which older platforms
        // require.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footer, null, false);
        // A null divider with zero height leaves no gap between rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // An invalid position is ignored. Otherwise position 1 maps to ingredient 0.
                if (position != AdapterView.INVALID_POSITION) {
                    // The header occupies the first list position
                    mAdapter.checkPosition(position - 1);
                }

            }
        });

        listView.setAdapter(mAdapter);

        return mainLayout;
    }

}
