/*
 * RelativeLayout whose own layout params, not its children's, are fitted once through AutoFit.
 */
package com.brivelia.autofitviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * android.widget.RelativeLayout whose sizes, given in the 1280x720 design, are scaled to the screen.
 */
public class RelativeLayout extends android.widget.RelativeLayout {
    private boolean mFitted;

    public RelativeLayout(Context context) {
        this(context, null);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // One fit is made per instance, because a second pass would scale the already-fitted sizes
        // and margins again.
        if (!mFitted) {
            mFitted = true;
            AutoFit.fit(this, params);
        }
        super.setLayoutParams(params);
    }
}
