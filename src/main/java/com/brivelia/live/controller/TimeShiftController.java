/*
 * Drives the time-shift overlay of a live player: a seek bar for moving back from live, a pause
 * timer, and a panel shown when time-shift is unavailable. Playback state and commands come from a
 * ShiftControl, where a shift position is how far behind live playback is and the duration is the
 * whole shift window. The bar maps these as progress = duration − position, so its right end is
 * live. One Handler schedules auto-hide (DISMISS), a seek one second after the bar settles
 * (SHIFT_PLAY), the paused-time text and a pause check. onShow starts these timers and onHide
 * drops every pending message.
 */
package com.brivelia.live.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.helper.LiveUtil;
import com.brivelia.live.view.SeekView;
import com.brivelia.live.view.TextDrawable;
import com.xw.app.main.R;
import com.zxplayer.base.controller.Controller;
import com.zxplayer.base.controller.ControllerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class TimeShiftController extends Controller {

    private static final String TAG = TimeShiftController.class.getSimpleName();

    private View noSourceLayout, seekLayout, tipView;//无时移的父布局；有时移的父布局；时移开始的提示布局

    private TextView programNameView;//时移节目名称

    private ImageView playStatusView;//时移状态背景

    private SeekView seekView;//时移进度条

    private TextView pauseTimeView;//暂停的时间

    private TextView okTipView;// ok 提示文本

    private TextView menuTipView;// menu 提示文本

    private Context context;//上下文

    private ShiftControl mControl;//时移接口控制器

    /**
     * Set when a seek ends at the same progress it started from; while it is set, setProgress
     * leaves the bar and thumb text alone.
     */
    private boolean skipSeek = false;//执行seek时候方跳转

    private TextDrawable thumb = null;//进度显示图片

    /**
     * 0 means no pause has been recorded; resumePlay then adds no paused time.
     */
    private long pauseStartTime = 0;//暂停起始时间

    /**
     * -1 means no seek target is pending; otherwise this is the shift position chosen on the bar.
     */
    private int draggingPosition = -1;//拖动时候的进度位置

    private boolean pausedByKey;//手动点击或者手机操作

    private GestureDetector gestureDetector = null;//手势识别

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);//时间格式化

    private ControllerManager controllerManager;//控制器集合管理

    public TimeShiftController(Context context, ControllerManager controllerManager) {
        super(context);
        this.context = context;
        this.controllerManager = controllerManager;
        setTag("timeShiftController");
    }

    @NotNull
    @Override
    public Object getTag() {
        return super.getTag();
    }

    public void setControl(ShiftControl control) {
        mControl = control;
    }

    private void initSeekView() {
        // Each key step moves the bar 20 000, which is 20 seconds, since shift values are
        // subtracted from clock time that goes into Date as milliseconds.
        seekView.setKeyProgressIncrement(20 * 1000);
        seekView.setOnSeekChangedListener(seekListener);
        thumb = new TextDrawable(getContext());
        seekView.setProgressMinHeight(ScreenParameter.getFitSize(context, 6));
        seekView.setProgressGravity(2);
        thumb.setBackDrawable(Utils.getLocalDrawable(getContext(), R.drawable.ic_liv_nonius));
        thumb.setTextSize(22);
        seekView.setThumb(thumb);

        Drawable drawableFocus = context.getResources().getDrawable(R.drawable.bg_liv_progress3);
        Drawable drawable = context.getResources().getDrawable(R.drawable.bg_liv_progress);
        Drawable drawableNoFocus = context.getResources().getDrawable(R.drawable.bg_liv_progress2);
        seekView.setProgressDrawable(drawableFocus, drawable, drawableNoFocus);
    }


    /**
     * Does nothing until setControl has been called; otherwise it syncs the bar, the program name
     * and the stop icon, which shows only while playback is not running.
     */
    public void refresh() {
        if (mControl == null) return;
        updateProgress();
        programNameView.setText(mControl.getShiftEpg());
        if (mControl.isShiftPlaying()) {
            playStatusView.setVisibility(GONE);
        } else {
            playStatusView.setVisibility(VISIBLE);
            playStatusView.setImageDrawable(Utils.getLocalDrawable(context, R.drawable.ic_liv_stop));
        }
    }


    /**
     * needSetText decides whether the thumb label is rewritten here or left to the seek listener.
     */
    private void setProgress(boolean needSetText) {
        if (mControl == null || skipSeek) return;
        final int duration = mControl.getShiftDuration();
        // Example: duration 3 600 000 and position 600 000 give progress 3 000 000, and the thumb
        // reads the clock time ten minutes ago. Position 0 gives full progress and the live label.
        // A position above the duration would go negative and is clamped to 0, and a negative one
        // is clamped to the duration.
        int progress = duration - mControl.getShiftPosition();
        if (progress >= duration) {
            progress = duration;
        } else if (progress < 0) {
            progress = 0;
        }
        if (needSetText) {
            if (progress == duration) {
                thumb.setText(context.getString(R.string.now_is_live));
            } else {
                long currentTime = TimeUtil.getCurrentTime(context) - mControl.getShiftPosition();
                thumb.setText(timeFormat.format(new Date(currentTime)));
            }
        }
        if (seekView != null) {
            seekView.setMax(duration);
            seekView.setProgress(progress);
            seekView.setKeyProgressIncrement(20 * 1000);
        }
    }


    private void updateProgress() {
        setProgress(true);
    }


    /***
     * 开始进度跳转
     *
     * @param position
     */
    public void shiftPlay(int position) {
        LogUtil.i(TAG, "onShiftPlay-->shiftPosition = " + position);
        // Stopping the paused-time updates first keeps the timer text from being rewritten after
        // the seek.
        if (mControl == null) return;
        handler.removeMessages(UPDATE_PAUSE_TIME);
        pauseTimeView.setVisibility(GONE);
        playStatusView.setVisibility(GONE);
        mControl.startShiftPlay(position);
    }


    /***
     * 时移恢复开始
     */
    public void resumePlay() {
        if (mControl == null) {
            return;
        }
        // CHECK_LONG_PRESSED and UPDATE_PAUSE_TIME must both stop before playback restarts.
        handler.removeMessages(CHECK_LONG_PRESSED);
        handler.removeMessages(UPDATE_PAUSE_TIME);
        pauseTimeView.setVisibility(GONE);
        long current = TimeUtil.getCurrentTime(context);
        playStatusView.setVisibility(GONE);
        // Live kept moving while playback was paused, so the paused time is added to the shift
        // position. Example: paused 30 000 at position 120 000 resumes at 150 000. If that would
        // pass the window's start, a toast is shown and playback restarts at position 0, which is
        // live.
        long pauseDuration = 0;
        if (pauseStartTime != 0) {
            pauseDuration = current - pauseStartTime;
        }
        //时移判断
        if ((pauseDuration + mControl.getShiftPosition()) > mControl.getShiftDuration()) {
            Toast.makeText(context, context.getString(R.string.ts_pause_to_long)).show();
            mControl.startShiftPlay(0);
        } else {
            mControl.startShiftPlay((int) (pauseDuration + mControl.getShiftPosition()));
        }
        // The bar is moved without rewriting the thumb text.
        setProgress(false);
        programNameView.setText(mControl.getShiftEpg());
        // Cleared so that a later resume without a new pause adds no paused time.
        pauseStartTime = 0;
    }


    /***
     * 时移暂停操作
     */
    public void pausePlay() {
        LogUtil.i(TAG, "executePause-->");
        if (mControl == null) {
            return;
        }
        pauseTimeView.setVisibility(VISIBLE);
        // This starts the once-a-second paused-time display, which keeps re-posting until
        // UPDATE_PAUSE_TIME is removed.
        handler.sendEmptyMessage(UPDATE_PAUSE_TIME);
        playStatusView.setVisibility(VISIBLE);
        playStatusView.setImageDrawable(Utils.getLocalDrawable(context, R.drawable.ic_liv_stop));
        mControl.pauseShiftPlay();
        // The pause start is taken after pausing playback; the UPDATE_PAUSE_TIME handler measures
        // the paused time from it.
        pauseStartTime = TimeUtil.getCurrentTime(context);
    }


    /***
     * 时移进度查看
     *
     * @param increase
     */
    public void showSeekDirection(boolean increase) {
        if (increase) {
            playStatusView.setImageDrawable(Utils.getLocalDrawable(context, R.drawable.ic_liv_right));
        } else {
            playStatusView.setImageDrawable(Utils.getLocalDrawable(context, R.drawable.ic_liv_left));
        }
        playStatusView.setVisibility(VISIBLE);
    }


    /**
     * Translates bar events into thumb labels and delayed seeks.
     */
    private SeekView.OnSeekChangedListener seekListener = new SeekView.OnSeekChangedListener() {
        @Override
        public void onProgressChanged(SeekView seekBar, int progress, boolean fromUser) {
            LogUtil.i(TAG, "progress=" + progress + ",fromuser=" + fromUser);
            if (mControl == null) return;
            // Full progress is live; any other value is turned back into a shift position and
            // shown as the clock time it stands for.
            if (progress == mControl.getShiftDuration()) {
                thumb.setText(context.getString(R.string.now_is_live));
            } else {
                int position = mControl.getShiftDuration() - progress;
                long thumbTime = TimeUtil.getCurrentTime(context) - position;
                thumb.setText(timeFormat.format(new Date(thumbTime)));
            }
        }


        @Override
        public void onShowSeekBarView(boolean increase) {
            LogUtil.i(TAG, "increase=" + increase);
            // A new seek step cancels any seek still waiting to run, so only the last step is
            // played.
            handler.removeMessages(SHIFT_PLAY);
            showSeekDirection(increase);

            // The existing comment says the controls must not be torn down while the seek bar is
            // in use.
            if (mControl instanceof LiveControllerManager) {//控制工具的销毁，在seekbar的状态下不进行销毁
                ((LiveControllerManager) mControl).setIsCancelTimer(true);
            }
        }


        @Override
        public void onSeekChanged(SeekView seekView, int progress, int progressAtKeyDown, boolean increase) {
            LogUtil.i(TAG, "progress=" + progress + ",startProgress=" + progressAtKeyDown + ",increase=" + increase);
            LogUtil.i(TAG, "mControl = " + mControl);
            // A seek that ends where it began schedules nothing.
            if (progress == progressAtKeyDown) {
                skipSeek = true;
            } else {
                if (mControl != null) {
                    // Example: duration 3 600 000 and progress 3 540 000 give a target of 60 000,
                    // one minute behind live.
                    draggingPosition = mControl.getShiftDuration() - progress;
                    handler.removeMessages(SHIFT_PLAY);
                    LogUtil.i(TAG, "onSeekChanged-->mDraggingPosition = " + draggingPosition);
                    // The target rides in arg1, and replacing any earlier SHIFT_PLAY means quick
                    // repeated steps end in a single seek one second after the last one.
                    handler.sendMessageDelayed(handler.obtainMessage(SHIFT_PLAY, draggingPosition, 0), 1000);
                }
                skipSeek = false;
            }
        }
    };

    @Override
    protected View createView(ViewGroup parent) {
        // The layout is inflated without a parent, so the Controller base is what attaches it.
        View root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_time_shift, null);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click pauses only when time-shift is supported, and it cancels auto-hide so
                // the overlay stays up over the paused picture; a click while paused resumes and
                // hides the controllers.
                if (mControl.isShiftPlaying()) {
                    if (mControl.supportTs()) {
                        LogUtil.i(TAG, "executePause-->");
                        pausePlay();
                        handler.removeMessages(DISMISS);
                    }
                } else {
                    resumePlay();
                    if (getControllerManager() != null) {
                        LogUtil.i(TAG, "DISMISS-->");
                        getControllerManager().hide();
                    }
                }
            }
        });

        seekView = root.findViewById(R.id.seekView_time);
        playStatusView = root.findViewById(R.id.img_play_status);
        programNameView = root.findViewById(R.id.txt_program_name);
        programNameView.setSelected(true);
        pauseTimeView = root.findViewById(R.id.txt_pause_time);
        okTipView = root.findViewById(R.id.txt_ok_tip);
        menuTipView = root.findViewById(R.id.txt_menu_tip);
        seekLayout = root.findViewById(R.id.rlayout_seek);
        noSourceLayout = root.findViewById(R.id.rlayout_no_source);
        tipView = root.findViewById(R.id.video_ts_tip_new);

        SpannableString ok = new SpannableString(context.getResources().getString(R.string.press_okKey_play_or_pause));
        // Characters 1 to 3 of each tip string are drawn in the accent color.
        ok.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_e99401)), 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        okTipView.setText(ok);
        SpannableString menu = new SpannableString(context.getResources().getString(R.string.press_menuKey_change_source));
        menu.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_e99401)), 1, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        menuTipView.setText(menu);

        initSeekView();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed tap becomes a DPAD_CENTER key down with repeat count zero, so
                // dispatchKeyEvent treats it as a first OK press.
                final KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
                TimeShiftController.this.dispatchKeyEvent(event);
                return super.onSingleTapConfirmed(e);
            }
        });

        return root;

    }

    @Override
    public void onShow() {
        if (mControl == null) return;
        // Without time-shift the overlay shows the no-source panel and hides itself after 2
        // seconds; with it, the bar gets focus so arrow keys reach it, and the overlay hides after
        // 10 seconds unless keys or touches restart that timer.
        if (mControl.supportTs()) {
            seekLayout.setVisibility(VISIBLE);
            noSourceLayout.setVisibility(GONE);
            LogUtil.i(TAG, "DISMISS-->");
            handler.sendEmptyMessageDelayed(DISMISS, 10 * 1000);
            // Clearing the target here makes the first OK press toggle pause rather than seek to
            // an old target.
            draggingPosition = -1;
            refresh();
            seekView.requestFocus();
        } else {
            pauseTimeView.setVisibility(GONE);
            playStatusView.setVisibility(GONE);
            noSourceLayout.setVisibility(VISIBLE);
            seekLayout.setVisibility(GONE);
            LogUtil.i(TAG, "DISMISS-->");
            handler.sendEmptyMessageDelayed(DISMISS, 2000);
        }
    }

    @Override
    public void onHide() {
        // Dropping every pending message stops the pause timer, the delayed seek, the pause check
        // and auto-hide together.
        handler.removeCallbacksAndMessages(null);
        hideTip();
    }


    /**
     * Message codes for the handler below; the delayed ones are replaced by removing them before
     * they are posted again.
     */
    private static final int DISMISS = 0;

    private static final int UPDATE_PROGRESS = 1;

    private static final int UPDATE_PAUSE_TIME = 2;

    private static final int SHIFT_PLAY = 3;

    private static final int CHECK_LONG_PRESSED = 4;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DISMISS:
                    // Removing queued copies keeps one hide from being followed by another, and
                    // isShowing stops a hide of an overlay already gone.
                    removeMessages(DISMISS);
                    if (controllerManager != null && isShowing()) {
                        LogUtil.i(TAG, "mControllerManager.hide()-->");
                        controllerManager.hide();
                    }
                    break;
                case UPDATE_PROGRESS:
                    updateProgress();
                    break;
                case UPDATE_PAUSE_TIME:
                    // The paused time is cast to int before formatting, then the message re-posts
                    // itself each second until removed.
                    int pausedMillis = (int) (TimeUtil.getCurrentTime(context) - pauseStartTime);
                    pauseTimeView.setText(String.format(context.getString(R.string.ts_has_pause), LiveUtil.formatDuration(pausedMillis)));
                    sendEmptyMessageDelayed(UPDATE_PAUSE_TIME, 1000);
                    break;
                case SHIFT_PLAY:

                    LogUtil.i(TAG, "DISMISS-->");
                    // A delayed seek cancels the pause check and starts a fresh 10-second hide
                    // timer before it plays arg1.
                    removeMessages(CHECK_LONG_PRESSED);
                    sendEmptyMessageDelayed(DISMISS, 10 * 1000);

                    int playPosition = msg.arg1;
                    LogUtil.i(TAG, "SHIFT_PLAY-->");
                    shiftPlay(playPosition);
                    break;
                case CHECK_LONG_PRESSED:
                    // This re-posts itself every 200 ms until it sees playback running. It then
                    // pauses that playback once and stops. Resume removes it, and
                    // SHIFT_PLAY and a seek by OK remove it too.
                    sendEmptyMessageDelayed(CHECK_LONG_PRESSED, 200);
                    if (mControl.isShiftPlaying()) {
                        mControl.pauseShiftPlay();
                        removeMessages(CHECK_LONG_PRESSED);
                    }
                    break;
            }
        }
    };


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.i(TAG, "keyEvent-->dispatchKeyEvent-->");
        // Only the first ACTION_DOWN of a press counts for the actions below, so holding a key
        // does not toggle pause over and over.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        final int keyCode = event.getKeyCode();

        LogUtil.i(TAG, "keyEvent-->keyCode-->" + keyCode);
        if (mControl != null && seekLayout.getVisibility() == View.VISIBLE) {
            // Every key down, held repeats included, pushes auto-hide back to 10 seconds.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                LogUtil.i(TAG, "keyEvent-->DISMISS-->");
                handler.removeMessages(DISMISS);
                LogUtil.i(TAG, "keyEvent-->DISMISS-->" + handler.hasMessages(DISMISS));
                handler.sendEmptyMessageDelayed(DISMISS, 10 * 1000);
            }
            LogUtil.i(TAG, "keyEvent-->uniqueDown = " + uniqueDown);
            if (uniqueDown) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        LogUtil.i(TAG, "mDraggingPosition = " + draggingPosition + ",mControl.getShiftPosition() = " + mControl.getShiftPosition());
                        // An OK press seeks at once only when a target is pending and lies more
                        // than 3000 (3 seconds) from the current position. Example: target 60 000
                        // against position 120 000 seeks. The target is not cleared when the
                        // delayed SHIFT_PLAY runs, so once playback is within 3000 of it, OK
                        // toggles pause instead.
                        if (draggingPosition != -1 && Math.abs(draggingPosition - mControl.getShiftPosition()) > 3000) {
                            LogUtil.i(TAG, "keyEvent-->拖动");
                            handler.removeMessages(SHIFT_PLAY);
                            handler.removeMessages(CHECK_LONG_PRESSED);
                            shiftPlay(draggingPosition);
                            LogUtil.i(TAG, "mDraggingPosition = " + draggingPosition);
                            draggingPosition = -1;
                            pausedByKey = false;
                        } else {
                            boolean shiftPlaying = mControl.isShiftPlaying();
                            LogUtil.i(TAG, "keyEvent--shiftPlaying-->shiftPlaying = " + shiftPlaying);
                            if (shiftPlaying) {//当前是否处于播放状态
                                pausedByKey = true;
                                handler.removeMessages(DISMISS);
                                LogUtil.i(TAG, "executePause-->");
                                // The pause check runs from here until it sees playback running,
                                // then pauses it once.
                                handler.sendEmptyMessageDelayed(CHECK_LONG_PRESSED, 200);
                                pausePlay();
                            } else {
                                pausedByKey = false;
                                LogUtil.i(TAG, "executePlay-->");
                                //当前是处于暂停状态
                                resumePlay();
                            }
                        }
                        // OK keys are always consumed, so they never reach the seek bar.
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        // Back and Menu first resume a paused stream so that hiding the overlay
                        // never leaves playback stopped; Menu then opens the menu controller.
                        if (!mControl.isShiftPlaying()) {
                            resumePlay();
                        }
                        getControllerManager().hide();
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        if (!mControl.isShiftPlaying()) {
                            resumePlay();
                        }
                        getControllerManager().hide();
                        mControl.showMenuController();
                        return true;
                }
            }
        } else {
            // With the no-source panel showing, a first Back press hides the overlay at once
            // instead of waiting out the timer.
            if (mControl != null && uniqueDown && keyCode == KeyEvent.KEYCODE_BACK) {
                LogUtil.i(TAG, "DISMISS-->");
                handler.removeMessages(DISMISS);
                LogUtil.i(TAG, "DISMISS--> hasMessages = " + handler.hasMessages(DISMISS));
                handler.sendEmptyMessage(DISMISS);
            }
        }
        // Keys not consumed above, such as arrow keys moving the bar, go on to normal dispatch.
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean visible = seekLayout.getVisibility() == VISIBLE;
        // Touches restart the 10-second hide timer only while the bar is shown and playback is
        // running; while paused, auto-hide stays cancelled.
        if (visible && mControl.isShiftPlaying()) {
            handler.removeMessages(DISMISS);
            LogUtil.i(TAG, "DISMISS-->");
            handler.sendEmptyMessageDelayed(DISMISS, 10 * 1000);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRelease() {

    }

    public void showTip() {
        // tipView is set only in createView, so both tip methods do nothing before the view is
        // built.
        if (tipView != null) {
            tipView.setVisibility(VISIBLE);
        }
    }

    public void hideTip() {
        if (tipView != null) {
            tipView.setVisibility(GONE);
        }
    }

    /**
     * Lets the player side report and drive time-shift; positions and durations share the
     * millisecond scale used with clock time above.
     */
    public interface ShiftControl {

        boolean supportTs();

        int getShiftDuration();

        /**
         * 0 means playing live, as setProgress shows by labelling that case live.
         */
        int getShiftPosition();

        CharSequence getShiftEpg();

        boolean isShiftPlaying();

        /**
         * resumePlay passes 0 to return to live.
         */
        void startShiftPlay(int position);

        void pauseShiftPlay();

        void showMenuController();

    }

}
