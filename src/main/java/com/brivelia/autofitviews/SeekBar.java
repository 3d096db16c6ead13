/*
 * SeekBar that fits its first layout params to the screen through AutoFit.
 */
package com.brivelia.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * android.widget.SeekBar whose sizes, given in the 1280x720 design, are scaled to the screen.
 */
public class SeekBar extends android.widget.SeekBar {
    private boolean mFitted;

    public SeekBar(Context context) {
        this(context, null);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The flag stops repeated fitting, which would multiply sizes and margins on each later
        // call.
        if (!mFitted) {
            mFitted = true;
            AutoFit.fit(this, params);
        }
        super.setLayoutParams(params);
    }
}
