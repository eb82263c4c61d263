/*
 * A ScrollView with no added behaviour, declared with the two-argument constructor that the layout
 * inflater calls.
 */
package fic.pt24kitchen.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Root of the prepare page.
 */
public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
