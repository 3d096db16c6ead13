/*
 * ImageView whose layout params are rescaled once by AutoFit before Android applies them.
 */
package com.brivelia.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * android.widget.ImageView whose sizes, given in the 1280x720 design, are scaled to the screen.
 */
public class ImageView extends android.widget.ImageView {
    private boolean mFitted;

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The flag allows one fit per view, because later params, already in screen sizes, would
        // otherwise be scaled again on every call.
        if (!mFitted) {
            mFitted = true;
            AutoFit.fit(this, params);
        }
        super.setLayoutParams(params);
    }
}
