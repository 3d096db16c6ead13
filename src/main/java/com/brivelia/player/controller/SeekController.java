/*
 * Shows a catch-up progress bar whose figures all come from the manager and are re-read by update.
 * While shown, mUpdater reposts itself every second. onShow restarts it, and onHide and onRelease
 * cancel it. Left/Right only move a private target, mTarget, which update shows in place of the
 * player's position. The real seekTo happens once, on key release, so a held key scrubs without
 * seeking on every repeat. OK toggles play and pause through the manager, which also changes how
 * long the bar stays up.
 */
package com.brivelia.player.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.helper.LiveUtil;
import com.brivelia.live.view.SeekView;
import com.xw.app.main.R;
import com.zxplayer.base.controller.Controller;
import com.zxplayer.common.media.ZxVideoView;

/**
 * The catch-up seek bar: the programme's title, position and length and the download rate, from
 * the manager, brought up to date every second while shown. Left/Right move the bar 20 s a press
 * and seek there when the key is let go; OK pauses and resumes. While paused the bar stays up.
 */
public class SeekController extends Controller {

    /**
     * 20 000 ms per down event; auto-repeat adds one step per repeat while the key is held.
     */
    private static final int STEP_MS = 20 * 1000;

    private final BaseLiveController mManager;

    private SeekView mSeekView;

    private TextView mTitleView;

    private TextView mTimeView;

    private TextView mRateView;

    private View mPausedView;

    /** Where Left/Right have moved the bar to, in ms; -1 when not seeking. */
    private long mTarget = -1;

    /**
     * Each run schedules the next one a second later, so the chain only stops through
     * removeCallbacks.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            update();
            postDelayed(this, 1000);
        }
    };

    public SeekController(Context context, BaseLiveController manager) {
        super(context);
        mManager = manager;
        setTag("seekController");
    }

    @Override
    protected View createView(ViewGroup parent) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ly_seek, parent, false);
        mSeekView = (SeekView) root.findViewById(R.id.seek_bar);
        mTitleView = (TextView) root.findViewById(R.id.txt_seek_title);
        mTimeView = (TextView) root.findViewById(R.id.txt_seek_time);
        mRateView = (TextView) root.findViewById(R.id.txt_seek_rate);
        mPausedView = root.findViewById(R.id.img_seek_paused);
        mSeekView.setProgressGravity(1);
        mSeekView.setProgressMinHeight(ScreenParameter.getFitSize(getContext(), 6));
        mSeekView.setThumb(Utils.getLocalDrawable(getContext(), R.drawable.ic_liv_nonius));
        mSeekView.setProgressDrawable(Utils.getLocalDrawable(getContext(), R.drawable.bg_liv_progress3),
                Utils.getLocalDrawable(getContext(), R.drawable.bg_liv_progress),
                Utils.getLocalDrawable(getContext(), R.drawable.bg_liv_progress2));
        return root;
    }

    @Override
    public void onShow() {
        mTarget = -1;
        // Removing first stops a second show from starting a second chain. run then refreshes at
        // once and schedules the next refresh.
        removeCallbacks(mUpdater);
        mUpdater.run();
    }

    @Override
    public void onHide() {
        removeCallbacks(mUpdater);
        mTarget = -1;
    }

    @Override
    public void onRelease() {
        removeCallbacks(mUpdater);
    }

    private boolean isPlaying() {
        ZxVideoView player = mManager.getVideoPlayer();
        return player != null && player.isPlaying();
    }

    private void update() {
        // A negative duration counts as 0. The shown position is clamped to [0, duration] unless a
        // seek target is pending.
        long duration = Math.max(0, mManager.getDuration());
        long position = mTarget >= 0 ? mTarget : Math.min(duration, Math.max(0, mManager.getPosition()));
        mSeekView.setMax((int) duration);
        mSeekView.setProgress((int) position);
        mTitleView.setText(mManager.getFilmTitle());
        mTimeView.setText(getContext().getString(R.string.seek_time, LiveUtil.formatDuration(position),
                LiveUtil.formatDuration(duration)));
        mRateView.setText(getContext().getString(R.string.seek_rate, mManager.getRate()));
        // The paused marker follows the player's actual state, not the last key pressed.
        mPausedView.setVisibility(isPlaying() ? View.GONE : View.VISIBLE);
    }

    /** Pauses the programme; the bar stays up until resumed or hidden. */
    public void pause() {
        mManager.executePause();
        // The extra -1 is the only difference from the call in resume.
        mManager.show(String.valueOf(getControllerTag()), -1);
        update();
    }

    /** Plays on; the bar hides after the usual time. */
    public void resume() {
        mManager.executePlay();
        mManager.show(String.valueOf(getControllerTag()));
        update();
    }

    /** Takes Left/Right and OK (both actions, so that the manager never sees half a key). */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                long duration = mManager.getDuration();
                // With no known duration, presses are consumed but move nothing.
                if (down && duration > 0) {
                    // The first press starts from the player's current position; later presses
                    // build on the target.
                    if (mTarget < 0) {
                        mTarget = Math.max(0, mManager.getPosition());
                    }
                    // For example, with position 50 000 and duration 60 000, Right gives 70 000,
                    // which is clamped to 60 000. Left from 10 000 gives -10 000, which is clamped
                    // to 0.
                    mTarget += event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? STEP_MS : -STEP_MS;
                    mTarget = Math.max(0, Math.min(duration, mTarget));
                    update();
                } else if (!down && mTarget >= 0) {
                    // Only the release seeks, once, to the accumulated target. Clearing the target
                    // lets update show the player's position again.
                    mManager.seekTo((int) mTarget);
                    mTarget = -1;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Repeats are ignored, so holding OK toggles only once.
                if (down && event.getRepeatCount() == 0) {
                    if (isPlaying()) {
                        pause();
                    } else {
                        resume();
                    }
                }
                return true;
        }
        // Everything else, BACK among them, goes to the base controller.
        return super.dispatchKeyEvent(event);
    }
}
