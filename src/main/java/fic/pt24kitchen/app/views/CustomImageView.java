/*
 * Shows a server image with a progress spinner over it while it loads. The constructor inflates
 * custom_imageview into this layout and sizes the spinner from a styleable attribute. setImage
 * shows the spinner, starts an AQuery load, and hides the spinner when the callback sets the
 * bitmap.
 */
package fic.pt24kitchen.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fic.pt24kitchen.app.R;

/**
 * CustomImageView is used to display an image from server within a View.
 */
public class CustomImageView extends RelativeLayout {

    private ImageView imageView;
    private ProgressBar mProgress;
    private RelativeLayout rl;

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater != null) {
            rl = (RelativeLayout) inflater.inflate(R.layout.custom_imageview, this);
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.custom_imageview);
            // Reads attribute index 0 of custom_imageview in pixels, defaulting to 30 px; the
            // value is used for both width and height, which makes the spinner square.
            int progressWidth = arr.getDimensionPixelSize(0, 30);
            // The TypedArray is recycled only after the value has been read, because its values
            // can't be used after recycle.
            arr.recycle();

            imageView = (ImageView) rl.findViewById(R.id.imageView);
            mProgress = (ProgressBar) rl.findViewById(R.id.progressBar);
            mProgress.getLayoutParams().width = progressWidth;
            mProgress.getLayoutParams().height = progressWidth;
        }
    }

    public void setImage(AQuery aq, String url) {
        mProgress.setVisibility(VISIBLE);
        // Loads the URL with both memory and file caching enabled, a target width of 0 and
        // fallback 0; the custom callback replaces AQuery's default bitmap handling.
        aq.id(imageView).image(url, true, true, 0, 0, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                // The bitmap has to be set here because the overridden callback does not set it
                // automatically.
                iv.setImageBitmap(bm);
                mProgress.setVisibility(GONE);
            }
        });
    }

}
