// Stand-in for the zxplayer SDK's ZxVideoView, which no registry serves.
package com.zxplayer.common.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.zxplayer.base.controller.ControllerManager;
import com.zxplayer.base.listener.PlayerListener;
import com.zxplayer.base.player.VideoPlayer;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * No decoder and no picture: it "plays" a stream by reading it over HTTP, and keeps the player's
 * state and clock.
 *
 * setVideoPath opens the address on a worker thread. A 2xx answer with data is prepared and then
 * plays; the position runs on the player's own clock (pause, resume and seek honoured). The
 * stream is finite when the server gives its length in seconds (header X-Content-Duration):
 * completion comes when the clock reaches that length. Any other stream is read on: its end is
 * the completion, no data for 2 s is
 * a stall (info 701, and 702 once data flows again). An address that cannot be opened, a non-2xx
 * answer, an empty body or a broken read is an error. Every callback comes on the main thread.
 *
 * The player is also the host of its ControllerManager's controllers (children of this view) and
 * hands keys and touches to that manager; see dispatchKeyEvent.
 */
public class ZxVideoView extends FrameLayout implements VideoPlayer {

    private static final String TAG = "ZxVideoView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private static final int EV_PREPARED = 0, EV_COMPLETED = 1, EV_ERROR = 2, EV_INFO = 3, EV_SEEK = 4;

    private static final long STALL_NANOS = TimeUnit.SECONDS.toNanos(2);

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private PlayerListener mListener;

    private ControllerManager mManager;

    private Session mSession;

    private volatile int mState = STATE_IDLE;

    private int mDecodeType = 100;

    private int mScale = 0;

    private boolean mPlayWhenReady = true;

    private long mDuration = 0;// ms; 0 = not known (live)

    private long mBasePosition = 0;// ms at mStartedAt

    private long mStartedAt = -1;// elapsedRealtime the clock runs from; -1 = clock stopped

    private KeyEvent mLastKey;

    private long mLastKeyTime;

    private boolean mLastKeyResult;

    private final Runnable mCompletionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_PLAYING) complete();
        }
    };

    public ZxVideoView(Context context) {
        this(context, null);
    }

    public ZxVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZxVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }

    public void setVideoEventListener(PlayerListener listener) {
        mListener = listener;
    }

    /** The manager whose controllers this player hosts and to which it hands keys and touches. */
    public void setControllerManager(ControllerManager manager) {
        mManager = manager;
    }

    public void setVideoPath(MediaSource source) {
        stop();
        mState = STATE_PREPARING;
        mPlayWhenReady = true;
        mSession = new Session(source);
        ThreadUtil.execute(mSession);
    }

    public void start() {
        mPlayWhenReady = true;
        if (mState != STATE_PREPARED && mState != STATE_PAUSED) return;
        mState = STATE_PLAYING;
        mStartedAt = SystemClock.elapsedRealtime();
        scheduleCompletion();
    }

    public void pause() {
        mPlayWhenReady = false;
        if (mState != STATE_PLAYING) return;
        freezeClock();
        mState = STATE_PAUSED;
        mMainHandler.removeCallbacks(mCompletionRunnable);
    }

    public void stop() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        mMainHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
        mDuration = 0;
        mBasePosition = 0;
        mStartedAt = -1;
    }

    @Override
    public void seekTo(int ms) {
        long position = Math.max(0, ms);
        mBasePosition = mDuration > 0 ? Math.min(position, mDuration) : position;
        if (mStartedAt >= 0) mStartedAt = SystemClock.elapsedRealtime();
        scheduleCompletion();
        if (mSession != null && mState >= STATE_PREPARED) deliver(mSession, EV_SEEK, 0);
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public long getPosition() {
        long position = mBasePosition + (mStartedAt >= 0 ? SystemClock.elapsedRealtime() - mStartedAt : 0);
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    /** Length in ms; 0 while it is not known (live). */
    public long getDuration() {
        return mDuration;
    }

    /** -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed. */
    public int getCurrentState() {
        return mState;
    }

    /** 100 hard, 101 soft decoding: kept for the decoder this stand-in does not have. */
    public void setDecodeType(int decodeType) {
        mDecodeType = decodeType;
    }

    public int getDecodeType() {
        return mDecodeType;
    }

    /** Picture scale code: kept for the renderer this stand-in does not have. */
    public void changeScale(int scale) {
        mScale = scale;
    }

    private void freezeClock() {
        mBasePosition = getPosition();
        mStartedAt = -1;
    }

    private void scheduleCompletion() {
        mMainHandler.removeCallbacks(mCompletionRunnable);
        if (mDuration > 0 && mState == STATE_PLAYING) {
            mMainHandler.postDelayed(mCompletionRunnable, mDuration - getPosition());
        }
    }

    private void complete() {
        freezeClock();
        if (mDuration <= 0) mDuration = mBasePosition;
        mState = STATE_COMPLETED;
        mMainHandler.removeCallbacks(mCompletionRunnable);
        if (mListener != null) mListener.onCompletion(this);
    }

    /** Runs a worker's report on the main thread, unless its session has been replaced since. */
    private void deliver(final Session session, final int event, final long value) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session != mSession) return;
                switch (event) {
                    case EV_PREPARED:
                        mDuration = value;
                        mState = STATE_PREPARED;
                        if (mListener != null) mListener.onPrepared(ZxVideoView.this);
                        if (session == mSession && mState == STATE_PREPARED && mPlayWhenReady) start();
                        break;
                    case EV_COMPLETED:
                        complete();
                        break;
                    case EV_ERROR:
                        freezeClock();
                        mState = STATE_ERROR;
                        if (mListener != null) mListener.onError(ZxVideoView.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, (int) value);
                        break;
                    case EV_INFO:
                        if (mState == STATE_PLAYING && mListener != null) mListener.onInfo(ZxVideoView.this, (int) value, 0, null);
                        break;
                    case EV_SEEK:
                        if (mListener != null) mListener.onSeekComplete(ZxVideoView.this);
                        break;
                }
            }
        });
    }

    /**
     * Keys come here from the activity: the manager gives them to its shown controller first.
     * The activity then sends a key taken here through the window once more, where it meets this
     * view again: the same event is answered as before and not handed on twice.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mManager == null) return super.dispatchKeyEvent(event);
        if (event == mLastKey && event.getEventTime() == mLastKeyTime) return mLastKeyResult;
        boolean handled = mManager.dispatchPlayerKeyEvent(event);
        mLastKey = event;
        mLastKeyTime = event.getEventTime();
        mLastKeyResult = handled;
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mManager == null) return super.dispatchTouchEvent(event);
        return mManager.dispatchPlayerTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
        // After the window's detach pass, which must not see the manager take overlays off the layout.
        final ControllerManager manager = mManager;
        if (manager != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    manager.onDetached();
                }
            });
        }
    }

    /** One opening of one address, read on a worker thread. */
    private final class Session implements Runnable {

        private final MediaSource source;

        private volatile Call call;

        private volatile boolean closed = false;

        private volatile boolean reading = false;

        private volatile long lastDataNanos;

        Session(MediaSource source) {
            this.source = source;
        }

        void close() {
            closed = true;
            Call c = call;
            if (c != null) c.cancel();
        }

        @Override
        public void run() {
            Response response = null;
            try {
                call = CLIENT.newCall(new Request.Builder().url(source.getUrl()).build());
                if (closed) return;
                response = call.execute();
                if (!response.isSuccessful()) {
                    LogUtil.i(TAG, "http " + response.code() + " for " + source.getUrl());
                    deliver(this, EV_ERROR, response.code());
                    return;
                }
                long duration = seconds(response.header("X-Content-Duration"));
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[8192];
                int n = in.read(buffer);
                if (n < 0 && duration <= 0) {
                    deliver(this, EV_ERROR, MediaPlayer.MEDIA_ERROR_MALFORMED);
                    return;
                }
                deliver(this, EV_PREPARED, duration);
                if (duration > 0) return;
                reading = true;
                lastDataNanos = System.nanoTime();
                ThreadUtil.execute(stallWatch);
                while (n >= 0 && !closed) {
                    lastDataNanos = System.nanoTime();
                    n = in.read(buffer);
                }
                if (!closed) deliver(this, EV_COMPLETED, 0);
            } catch (Exception e) {
                if (!closed) {
                    LogUtil.i(TAG, "cannot play " + source.getUrl() + ": " + e);
                    deliver(this, EV_ERROR, MediaPlayer.MEDIA_ERROR_IO);
                }
            } finally {
                reading = false;
                if (response != null) response.close();
            }
        }

        /** Reports a read that brings nothing for 2 s as a stall, and its end. */
        private final Runnable stallWatch = new Runnable() {
            @Override
            public void run() {
                boolean stalled = false;
                while (reading && !closed) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    boolean now = System.nanoTime() - lastDataNanos > STALL_NANOS;
                    if (now != stalled && reading && !closed) {
                        stalled = now;
                        deliver(Session.this, EV_INFO, now ? MediaPlayer.MEDIA_INFO_BUFFERING_START
                                : MediaPlayer.MEDIA_INFO_BUFFERING_END);
                    }
                }
            }
        };
    }

    private static long seconds(String value) {
        try {
            return value == null ? 0 : Math.round(Double.parseDouble(value.trim()) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
