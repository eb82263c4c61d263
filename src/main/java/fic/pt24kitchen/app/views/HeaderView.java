/*
 * Header row for lists: both constructors inflate header_list into this layout and apply the
 * Roboto font to its label through AndroidUtils. setLabelTitle changes the label text.
 */
package fic.pt24kitchen.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.utils.AndroidUtils;

/**
 * HeaderView is used to show the custom header labels in list UI.
 */

public class HeaderView extends LinearLayout {

    private View parentView;
    private LayoutInflater mInflater;
    private TextView labelTextView;

    public HeaderView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout as a child and returns this, so
        // parentView is the HeaderView itself.
        parentView = mInflater.inflate(R.layout.header_list, this);
        labelTextView = (TextView) parentView.findViewById(R.id.labelTextView);
        AndroidUtils.setRobotoFont(context, labelTextView);
    }

    /**
     * Constructor used for XML inflation; it repeats the code-constructor setup so both paths end
     * up with a styled label.
     */
    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        parentView = mInflater.inflate(R.layout.header_list, this);
        labelTextView = (TextView) parentView.findViewById(R.id.labelTextView);
        AndroidUtils.setRobotoFont(context, labelTextView);
    }

    public void setLabelTitle(String text) {
        labelTextView.setText(text);
    }

}
