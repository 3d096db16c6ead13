/*
 * Hosts two pages in one FrameLayout. The settings list is built with the view. The about/upgrade
 * page is created the first time the about type is asked for and is kept from then on. setType
 * picks which page is visible and returns the list to its top level. Key handling consumes BACK
 * only while the list shows a sub-list.
 */
package com.brivelia.player.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.setting.SettingView;
import com.brivelia.live.upgrad.UpgradView;
import com.zxplayer.base.controller.Controller;

/**
 * The settings screen over the player. setType chooses the page: {@link #TYPE_ABOUT} shows the
 * about/upgrade page, any other type the settings list from its top. BACK inside a settings
 * sub-list goes back to the top list.
 */
public class SettingController extends Controller {
    public static final String TYPE_ABOUT = "about";
    private final LiveControllerManager mManager;
    private FrameLayout mPages;
    private SettingView mSettingView;
    private UpgradView mUpgradView;

    public SettingController(Context context, LiveControllerManager manager) {
        super(context);
        mManager = manager;
        setTag("settingController");
    }

    @Override
    protected View createView(ViewGroup parent) {
        mPages = new FrameLayout(getContext());
        mSettingView = new SettingView(getContext(), mManager);
        mPages.addView(mSettingView);
        return mPages;
    }

    public void setType(String type) {
        boolean about = TYPE_ABOUT.equals(type);
        // The upgrade page is built lazily. setType needs createView to have run first, since
        // mPages and mSettingView are set there.
        if (about && mUpgradView == null) {
            mUpgradView = new UpgradView(getContext());
            mPages.addView(mUpgradView);
        }
        if (mUpgradView != null) {
            mUpgradView.setVisibility(about ? VISIBLE : GONE);
        }
        mSettingView.setVisibility(about ? GONE : VISIBLE);
        // Opening the settings list always starts at its top, even if it was left in a sub-list.
        if (!about && mSettingView.isInSubMenu()) {
            mSettingView.backToTop();
        }
    }

    public boolean isInnerViewShowing() {
        return mSettingView.getVisibility() == VISIBLE && mSettingView.isInSubMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isInnerViewShowing()) {
            // Going back to the top happens on the down action. The matching up action is consumed
            // too, so it is not passed on.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mSettingView.backToTop();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
