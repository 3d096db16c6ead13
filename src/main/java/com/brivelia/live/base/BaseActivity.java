/*
 * Base activity that turns remote keys and voice broadcasts into one set of overridable hooks.
 * onKeyDown maps channel, media and guide keys to these hooks. A receiver registered from onResume
 * to onPause decodes voice commands; it also watches connectivity and calls onLoadingChanged(true)
 * when the network comes back. The default hooks return false, which lets a key fall through to
 * Activity's handling. runDelayed posts to a handler whose pending tasks are dropped in onDestroy.
 */
package com.brivelia.live.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.brivelia.dev.common.http.NetworkChecker;
import com.brivelia.dev.common.util.LogUtil;

/**
 * Base of the app's activities. Remote keys and voice commands that stand for a player action
 * reach the activity through the hooks below; each returns whether it handled the command.
 * A voice command is the broadcast {@link #ACTION_VOICE_COMMAND} with the extras
 * {@link #EXTRA_COMMAND} (one of the COMMAND_ values) and {@link #EXTRA_VALUE}.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    public static final String ACTION_VOICE_COMMAND = "com.brivelia.live.ACTION.VOICE_COMMAND";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_VALUE = "value";
    public static final String COMMAND_EXIT = "exit";
    public static final String COMMAND_CHANNEL_UP = "channel_up";
    public static final String COMMAND_CHANNEL_DOWN = "channel_down";
    public static final String COMMAND_SOURCE = "source";
    public static final String COMMAND_DECODE = "decode";
    public static final String COMMAND_SCALE = "scale";
    public static final String COMMAND_SEEK_FORWARD = "seek_forward";
    public static final String COMMAND_SEEK_TO = "seek_to";
    public static final String COMMAND_PLAY = "play";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_SHOW_LIST = "show_list";
    /**
     * Ten seconds per fast-forward or rewind key press; rewind passes the negated step.
     */
    private static final long SEEK_STEP = 10 * 1000;

    /**
     * Created while the activity is constructed on the main thread, so delayed tasks run on that
     * thread's looper.
     */
    private final Handler mDelayedHandler = new Handler();
    private boolean mWasConnected = true;

    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver handles both actions, and anything that is not a connectivity change is
            // treated as a voice command.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                boolean connected = NetworkChecker.isNetworkAvailable(context);
                // The network coming back is a new load of the live data.
                if (connected && !mWasConnected) {
                    // Only a change from disconnected to connected counts; repeated connected
                    // broadcasts do nothing.
                    onLoadingChanged(true);
                }
                mWasConnected = connected;
            } else {
                // A missing extra arrives as null and is passed on; a null command matches none of
                // the cases.
                onVoiceCommand(intent.getStringExtra(EXTRA_COMMAND), intent.getStringExtra(EXTRA_VALUE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set,
        // or requestWindowFeature throws.
        if (isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed before registering, so a connectivity broadcast that arrives right after
        // registration is compared with the current state and is not taken as a reconnection.
        mWasConnected = NetworkChecker.isNetworkAvailable(this);
        IntentFilter filter = new IntentFilter(ACTION_VOICE_COMMAND);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mCommandReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume; commands sent while the activity is paused are
        // not received.
        unregisterReceiver(mCommandReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runDelayed task, so none of them runs after the
        // activity is destroyed.
        mDelayedHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    /** Runs the task after the delay, unless the activity is destroyed first. */
    public void runDelayed(Runnable task, long delayMillis) {
        mDelayedHandler.postDelayed(task, delayMillis);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: KEYCODE_MEDIA_REWIND calls onSeekForward(-10000), and if that returns false the
        // key goes on to super.onKeyDown.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                handled = onChannelSwitch(true);
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                handled = onChannelSwitch(false);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                handled = onPlayRequested();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                handled = onPauseRequested();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                handled = onSeekForward(SEEK_STEP);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                handled = onSeekForward(-SEEK_STEP);
                break;
            case KeyEvent.KEYCODE_GUIDE:
                handled = onShowMainController();
                break;
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    private void onVoiceCommand(String command, String value) {
        LogUtil.i(TAG, "voice command " + command + " " + value);
        // The hooks' return values are ignored here, because a voice command has no fallback
        // handling.
        try {
            if (COMMAND_EXIT.equals(command)) {
                onExitRequested();
            } else if (COMMAND_CHANNEL_UP.equals(command) || COMMAND_CHANNEL_DOWN.equals(command)) {
                // Both channel commands share one hook, with true meaning up.
                onChannelSwitch(COMMAND_CHANNEL_UP.equals(command));
            } else if (COMMAND_SOURCE.equals(command)) {
                onSourceSwitch();
            } else if (COMMAND_DECODE.equals(command)) {
                onDecodeTypeSelected(value);
            } else if (COMMAND_SCALE.equals(command)) {
                onScaleSelected(value);
            } else if (COMMAND_SEEK_FORWARD.equals(command)) {
                // The value is a millisecond count as text. A null or non-numeric value makes
                // parseLong throw NumberFormatException, which is caught below and only logged.
                onSeekForward(Long.parseLong(value));
            } else if (COMMAND_SEEK_TO.equals(command)) {
                onSeekTo(Long.parseLong(value));
            } else if (COMMAND_PLAY.equals(command)) {
                onPlayRequested();
            } else if (COMMAND_PAUSE.equals(command)) {
                onPauseRequested();
            } else if (COMMAND_SHOW_LIST.equals(command)) {
                onShowMainController();
            }
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "bad value " + value + " for " + command);
        }
    }

    /**
     * Read in onCreate before super.onCreate, so an override must not rely on state that a
     * subclass sets in its own onCreate.
     */
    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Empty by default; the receiver calls it with true when connectivity returns.
     */
    public void onLoadingChanged(boolean isLoading) {
    }

    protected boolean onExitRequested() {
        return false;
    }

    protected boolean onChannelSwitch(boolean up) {
        return false;
    }

    protected boolean onSourceSwitch() {
        return false;
    }

    protected boolean onDecodeTypeSelected(String type) {
        return false;
    }

    protected boolean onScaleSelected(String scale) {
        return false;
    }

    protected boolean onSeekForward(long ms) {
        return false;
    }

    protected boolean onSeekTo(long ms) {
        return false;
    }

    protected boolean onPlayRequested() {
        return false;
    }

    protected boolean onPauseRequested() {
        return false;
    }

    /**
     * Public, unlike the other hooks, and reached from both the guide key and the show_list
     * command.
     */
    public boolean onShowMainController() {
        return false;
    }
}
