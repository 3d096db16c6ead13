// Stand-in for the zxplayer SDK's Controller, which no registry serves.
package com.zxplayer.base.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * An overlay shown over the player by a ControllerManager, found there by the tag set with setTag.
 *
 * Its content is the view createView returns, made once, after the subclass constructor has run
 * (the manager asks for it when the controller is put or first shown). The manager calls both
 * names of each hook (onShow and show2, onHide and hide2, onRelease and release): subclasses
 * override whichever set they use.
 */
public abstract class Controller extends FrameLayout {

    private ControllerManager mControllerManager;

    private boolean mViewCreated = false;

    public Controller(Context context) {
        super(context);
    }

    /** The content of this controller; parent is the controller itself (not attached to yet). */
    protected abstract View createView(ViewGroup parent);

    void ensureView() {
        if (mViewCreated) return;
        mViewCreated = true;
        View view = createView(this);
        if (view != null && view.getParent() == null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    void setControllerManager(ControllerManager manager) {
        mControllerManager = manager;
    }

    public ControllerManager getControllerManager() {
        return mControllerManager;
    }

    /** The tag given with setTag; read past any getTag override of a subclass. */
    public Object getControllerTag() {
        return super.getTag();
    }

    String tagKey() {
        return String.valueOf(getControllerTag());
    }

    public boolean isShowing() {
        return mControllerManager != null && mControllerManager.isShowing(tagKey());
    }

    /** Hides this controller through its manager. */
    public void hide() {
        if (mControllerManager != null) {
            mControllerManager.hide(tagKey());
        }
    }

    public void onShow() {
    }

    public void show2() {
    }

    public void onHide() {
    }

    public void hide2() {
    }

    public void onRelease() {
    }

    public void release() {
    }
}
