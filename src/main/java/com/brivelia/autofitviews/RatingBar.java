/*
 * RatingBar that fits its first layout params to the screen through AutoFit.
 */
package com.brivelia.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * android.widget.RatingBar whose sizes, given in the 1280x720 design, are scaled to the screen.
 */
public class RatingBar extends android.widget.RatingBar {
    private boolean mFitted;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // mFitted limits the fit to once per view, since scaling params a second time would
        // enlarge sizes and margins again.
        if (!mFitted) {
            mFitted = true;
            AutoFit.fit(this, params);
        }
        super.setLayoutParams(params);
    }
}
