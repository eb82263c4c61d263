/*
 * Loading overlay: both constructors inflate loading_layout into this layout, apply the Roboto
 * font to the label and prepare an animator that spins the logo. startLoading shows the view and
 * starts the spin; stopLoading hides it and cancels the spin. The animator is created once per
 * instance and reused on each start.
 */
package fic.pt24kitchen.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

import fic.pt24kitchen.app.R;
import fic.pt24kitchen.app.utils.AndroidUtils;

/**
 * LoadingIndicator view is common for displaying and animate activity progress background tasks from the APP.
 */
public class LoadingIndicator extends LinearLayout {

    private View parentView;
    private LayoutInflater mInflater;
    private TextView labelTextView;
    private ObjectAnimator rotateAnimator;
    private ImageView logoRotate;

    public LoadingIndicator(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        // Inflating with this as root returns this, so later visibility changes to parentView show
        // or hide the whole indicator.
        parentView = mInflater.inflate(R.layout.loading_layout, this);

        labelTextView = (TextView) parentView.findViewById(R.id.labelTextView);
        AndroidUtils.setRobotoFont(context, labelTextView);
        logoRotate = (ImageView) parentView.findViewById(R.id.logoRotate);
        // Animates the logo's rotationY from 0 to 360 degrees, one full turn around the vertical
        // axis.
        rotateAnimator = ObjectAnimator.ofFloat(logoRotate, "rotationY", 0.0f, 360f);
        // Each full turn takes 2000 ms.
        rotateAnimator.setDuration(2000);
        // Set to repeat forever, so the spin ends only when stopLoading cancels it.
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        parentView = mInflater.inflate(R.layout.loading_layout, this);

        labelTextView = (TextView) parentView.findViewById(R.id.labelTextView);
        AndroidUtils.setRobotoFont(context, labelTextView);
        logoRotate = (ImageView) parentView.findViewById(R.id.logoRotate);
        rotateAnimator = ObjectAnimator.ofFloat(logoRotate, "rotationY", 0.0f, 360f);
        rotateAnimator.setDuration(2000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    public void startLoading() {
        parentView.setVisibility(VISIBLE);
        rotateAnimator.start();
    }

    public void stopLoading() {
        parentView.setVisibility(GONE);
        // Cancel is called only while the animator is running; stopping an idle indicator just
        // hides it.
        if (rotateAnimator.isRunning())
            rotateAnimator.cancel();
    }
}
