/*
 * Exposes a view's layout-parameter width and height through getter and setter pairs so an
 * animator can change them by name. Each setter writes the value and reassigns the params so the
 * view is laid out again.
 */
package com.brivelia.dev.common.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Width and height of a view as properties an ObjectAnimator can drive.
 */
public class ViewWrapper {
    private final View mTarget;

    public ViewWrapper(View target) {
        mTarget = target;
    }

    public int getWidth() {
        // Returns the layout parameter, not the measured size, so it can be a negative
        // MATCH_PARENT or WRAP_CONTENT value; the view must already have layout params.
        return mTarget.getLayoutParams().width;
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams params = mTarget.getLayoutParams();
        params.width = width;
        mTarget.setLayoutParams(params);
    }

    public int getHeight() {
        return mTarget.getLayoutParams().height;
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = mTarget.getLayoutParams();
        params.height = height;
        mTarget.setLayoutParams(params);
    }
}
