/*
 * TextView that fits both its first layout params, through AutoFit, and its text size, which is
 * scaled at construction from the value set by the attributes.
 */
package com.brivelia.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * android.widget.TextView whose sizes, given in the 1280x720 design, are scaled to the screen.
 */
public class TextView extends android.widget.TextView {
    private boolean mFitted;

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor delegates here, so every way of constructing the view fits
        // the text size once.
        fitTextSize();
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fitTextSize();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (!mFitted) {
            mFitted = true;
            AutoFit.fit(this, params);
        }
        super.setLayoutParams(params);
    }

    private void fitTextSize() {
        // The current pixel size, rounded, goes through getFitSize and is set back in pixels so
        // that no further unit scaling applies; a later setTextSize is not refitted.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenParameter.getFitSize(getContext(), Math.round(getTextSize())));
    }
}
