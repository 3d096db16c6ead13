// Stand-in for the zxplayer SDK's ControllerManager, which no registry serves.
package com.zxplayer.base.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivelia.dev.common.util.LogUtil;
import com.zxplayer.common.media.ZxVideoView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry of the overlays (Controllers) of one player.
 *
 * Controllers are kept by tag and live as children of the player, GONE until shown. One shows at
 * a time: show(tag, timeout) hides the other, brings the controller to the front, gives it focus
 * and hides it again after timeout ms (-1 = until hidden); showing it again restarts the timer,
 * and so does every key or touch the player passes to it. show(tag), hide() and the timer all go
 * through show(tag, timeout) and hide(tag), so a subclass overriding those two sees every change.
 *
 * The player hands its keys and touches here (dispatchPlayerKeyEvent): the shown controller gets
 * them first; an arrow key it leaves is not taken (the window moves focus with it); any other key
 * goes on to dispatchKeyEvent, which a subclass overrides. The release of a key the shown
 * controller took goes to that controller too.
 */
public class ControllerManager {

    private static final String TAG = "ControllerManager";

    /** Timeout of show(tag), in ms: the 10 s the app's own overlays hide after. */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private final Handler mTimeoutHandler;

    private final Map<String, Controller> mControllers = new LinkedHashMap<>();

    private ZxVideoView mVideoPlayer;

    private String mShownTag;

    private int mShownTimeout = -1;

    private Bundle mArguments;

    private boolean mEnabled = true;

    private Controller mKeyDownTarget;

    private int mKeyDownCode;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mShownTag != null) {
                hide(mShownTag);
            }
        }
    };

    public ControllerManager(Context context) {
        mTimeoutHandler = new Handler(context.getMainLooper());
    }

    /**
     * Stores the player, takes over its keys and touches, puts the controllers over it and then
     * starts this manager with onAttached().
     */
    public void setVideoPlayer(ZxVideoView player) {
        mVideoPlayer = player;
        player.setControllerManager(this);
        for (Controller controller : mControllers.values()) {
            addToPlayer(controller);
        }
        onAttached();
    }

    public ZxVideoView getVideoPlayer() {
        return mVideoPlayer;
    }

    public void setArguments(Bundle arguments) {
        mArguments = arguments;
    }

    public Bundle getMArguments() {
        return mArguments;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** Called once the player is set. */
    public void onAttached() {
    }

    /** Called when the player leaves its window: hides and releases every controller. */
    public void onDetached() {
        hide();
        for (Controller controller : mControllers.values()) {
            controller.onRelease();
            controller.release();
        }
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    /** Registers a controller under its tag, hidden, over the player. */
    public void putController(Controller controller) {
        String tag = controller.tagKey();
        Controller old = mControllers.put(tag, controller);
        if (old != null && old != controller) {
            if (tag.equals(mShownTag)) {
                mShownTag = null;
            }
            if (old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
        }
        controller.setControllerManager(this);
        controller.ensureView();
        controller.setVisibility(View.GONE);
        addToPlayer(controller);
    }

    private void addToPlayer(Controller controller) {
        if (mVideoPlayer != null && controller.getParent() == null) {
            mVideoPlayer.addView(controller, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void show(String tag) {
        show(tag, DEFAULT_TIMEOUT);
    }

    public void show(String tag, int timeout) {
        Controller controller = mControllers.get(tag);
        if (controller == null) {
            LogUtil.i(TAG, "show: no controller " + tag);
            return;
        }
        if (mShownTag != null && !mShownTag.equals(tag)) {
            hide(mShownTag);
        }
        boolean again = tag.equals(mShownTag);
        controller.ensureView();
        addToPlayer(controller);
        mShownTag = tag;
        mShownTimeout = timeout;
        controller.setVisibility(View.VISIBLE);
        controller.bringToFront();
        controller.requestFocus();
        if (!again) {
            controller.onShow();
            controller.show2();
        }
        restartTimeout();
    }

    private void restartTimeout() {
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        if (mShownTag != null && mShownTimeout > 0) {
            mTimeoutHandler.postDelayed(mTimeoutRunnable, mShownTimeout);
        }
    }

    /** Hides the shown controller, if any. */
    public void hide() {
        if (mShownTag != null) {
            hide(mShownTag);
        }
    }

    public void hide(String tag) {
        if (tag == null || !tag.equals(mShownTag)) return;
        Controller controller = mControllers.get(tag);
        mShownTag = null;
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        controller.onHide();
        controller.hide2();
        controller.setVisibility(View.GONE);
        if (mVideoPlayer != null) {
            mVideoPlayer.requestFocus();
        }
    }

    public boolean isShowing() {
        return mShownTag != null;
    }

    public boolean isShowing(String tag) {
        return tag != null && tag.equals(mShownTag);
    }

    /** A key from the player: shown controller first, then dispatchKeyEvent. */
    public boolean dispatchPlayerKeyEvent(KeyEvent event) {
        if (!mEnabled) return false;
        // The release of a key goes where its press went.
        if (event.getAction() == KeyEvent.ACTION_UP && mKeyDownTarget != null
                && mKeyDownCode == event.getKeyCode()) {
            Controller target = mKeyDownTarget;
            mKeyDownTarget = null;
            target.dispatchKeyEvent(event);
            return true;
        }
        Controller shown = mShownTag == null ? null : mControllers.get(mShownTag);
        if (shown != null) {
            restartTimeout();
            if (shown.dispatchKeyEvent(event)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mKeyDownTarget = shown;
                    mKeyDownCode = event.getKeyCode();
                }
                return true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return false;
            }
        }
        return dispatchKeyEvent(event);
    }

    /** A touch from the player: shown controller first, then dispatchTouchEvent. */
    public boolean dispatchPlayerTouchEvent(MotionEvent event) {
        if (!mEnabled) return false;
        Controller shown = mShownTag == null ? null : mControllers.get(mShownTag);
        if (shown != null) {
            restartTimeout();
            if (shown.dispatchTouchEvent(event)) return true;
        }
        return dispatchTouchEvent(event);
    }

    /** Keys no shown controller took; true when handled. */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    // Title and rate of the seek overlay.

    public CharSequence getFilmTitle() {
        return "";
    }

    public int getRate() {
        return 0;
    }
}
