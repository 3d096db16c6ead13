/*
 * ProgressBar that passes its first layout params through AutoFit.
 */
package com.brivelia.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * android.widget.ProgressBar whose sizes, given in the 1280x720 design, are scaled to the screen.
 */
public class ProgressBar extends android.widget.ProgressBar {
    private boolean mFitted;

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Only the first params are fitted; without the flag, each setLayoutParams would rescale
        // sizes that are already fitted.
        if (!mFitted) {
            mFitted = true;
            AutoFit.fit(this, params);
        }
        super.setLayoutParams(params);
    }
}
