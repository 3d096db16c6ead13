/*
 * A key-driven progress view whose progress lives in one int clamped to 0..max. setProgress
 * changes it without callbacks, and Left/Right key-downs change it with callbacks.
 * progressAtKeyDown links key-down to key-up by holding the value from before the press, so the
 * listener can compare at release. Each frame, drawing reads the current progress, focus and
 * gravity, and onMeasure sizes the height from the thumb and the bar thickness.
 */
package com.brivelia.live.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * A seek bar moved with the Left and Right keys: each key-down (repeats too) moves the progress by
 * the key increment, within 0..max. The listener hears of the start of each key-down
 * (onShowSeekBarView), of each move (onProgressChanged) and, at key-up, of where the progress
 * stands against where it stood at the first key-down (onSeekChanged). setProgress moves it
 * silently.
 *
 * The bar is drawn with the normal drawable as its track and, up to the progress, the focused or
 * unfocused drawable as the view has focus or not; the thumb sits at the progress, beside the bar
 * on the side the progress gravity leaves free (0 bar at the top, 1 centred, 2 at the bottom).
 */
public class SeekView extends View {

    private static final int GRAVITY_TOP = 0;

    private static final int GRAVITY_CENTER = 1;

    private static final int GRAVITY_BOTTOM = 2;

    private int max = 100;

    private int progress = 0;

    private int keyProgressIncrement = 1;

    /**
     * Progress when the current key press began, or -1 when no Left or Right press is in progress.
     */
    private int progressAtKeyDown = -1;

    private int progressMinHeight;

    private int progressGravity = GRAVITY_CENTER;

    private Drawable thumb;

    private Drawable progressFocused, progressNormal, progressUnfocused;

    private OnSeekChangedListener listener;

    public SeekView(Context context) {
        this(context, null);
    }

    public SeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressMinHeight = ScreenParameter.getFitSize(context, 4);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnSeekChangedListener(OnSeekChangedListener listener) {
        this.listener = listener;
    }

    public void setKeyProgressIncrement(int increment) {
        // The sign is dropped, because direction comes only from the key.
        keyProgressIncrement = Math.abs(increment);
    }

    public void setMax(int max) {
        this.max = Math.max(0, max);
        // Re-clamps the current progress to the new range without notifying the listener.
        setProgress(progress);
    }

    public void setProgress(int progress) {
        int value = Math.max(0, Math.min(max, progress));
        // Values outside 0..max are clamped first, so setProgress(150) with max 100 sets 100. The
        // view redraws only on a real change.
        if (value != this.progress) {
            this.progress = value;
            invalidate();
        }
    }

    /** Thickness of the bar in pixels. */
    public void setProgressMinHeight(int height) {
        progressMinHeight = height;
        requestLayout();
        invalidate();
    }

    public void setProgressGravity(int gravity) {
        progressGravity = gravity;
        invalidate();
    }

    public void setThumb(Drawable thumb) {
        // Detaches the old thumb and makes this view the callback of the new one, so the thumb's
        // own invalidations redraw the view; verifyDrawable accepts it for the same reason.
        if (this.thumb != null) this.thumb.setCallback(null);
        this.thumb = thumb;
        if (thumb != null) thumb.setCallback(this);
        requestLayout();
        invalidate();
    }

    public void setProgressDrawable(Drawable focused, Drawable normal, Drawable unfocused) {
        progressFocused = focused;
        progressNormal = normal;
        progressUnfocused = unfocused;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == thumb || super.verifyDrawable(who);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            boolean increase = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            // The start is recorded on the first event of a press, or on a repeat when no start
            // was recorded. With progress 40 and increment 5, holding Right for three events gives
            // 45, 50 and 55, and key-up reports 55 against 40.
            if (event.getRepeatCount() == 0 || progressAtKeyDown < 0) {
                progressAtKeyDown = progress;
            }
            // Called on every key event of the press, including repeats and presses that cannot
            // move the progress.
            if (listener != null) listener.onShowSeekBarView(increase);
            int value = Math.max(0, Math.min(max, progress + (increase ? keyProgressIncrement : -keyProgressIncrement)));
            // At either end of the range the value does not change, so onProgressChanged is not
            // called.
            if (value != progress) {
                progress = value;
                invalidate();
                if (listener != null) listener.onProgressChanged(this, value, true);
            }
            // Left and Right are always consumed, so focus does not leave the bar on these keys.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // A key-up with no recorded start is consumed without reporting.
            if (progressAtKeyDown >= 0 && listener != null) {
                listener.onSeekChanged(this, progress, progressAtKeyDown, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            progressAtKeyDown = -1;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Redraws because the filled part switches between the focused and unfocused drawable.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
        // When centred, bar and thumb overlap, so the taller one wins; at top or bottom they
        // stack, so their heights add.
        int content = progressGravity == GRAVITY_CENTER ? Math.max(thumbHeight, progressMinHeight) : thumbHeight + progressMinHeight;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(content + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
        // The bar is inset by half a thumb on each side so the thumb's centre can reach both ends
        // without being clipped, and right never falls left of left.
        int left = getPaddingLeft() + thumbWidth / 2;
        int right = Math.max(left, getWidth() - getPaddingRight() - thumbWidth / 2);
        int barTop;
        if (progressGravity == GRAVITY_TOP) {
            barTop = getPaddingTop();
        } else if (progressGravity == GRAVITY_BOTTOM) {
            barTop = getHeight() - getPaddingBottom() - progressMinHeight;
        } else {
            barTop = (getHeight() - progressMinHeight) / 2;
        }
        int barBottom = barTop + progressMinHeight;
        // The long product keeps the int from overflowing. A 1000 px bar at progress 50 of 100
        // puts x at left + 500, and max 0 pins x at left.
        int x = max == 0 ? left : left + (int) ((long) (right - left) * progress / max);
        if (progressNormal != null) {
            progressNormal.setBounds(left, barTop, right, barBottom);
            progressNormal.draw(canvas);
        }
        Drawable done = hasFocus() ? progressFocused : progressUnfocused;
        // Nothing is filled at progress 0, where x equals left.
        if (done != null && x > left) {
            done.setBounds(left, barTop, x, barBottom);
            done.draw(canvas);
        }
        if (thumb != null) {
            int top;
            // Top gravity puts the thumb below the bar, bottom gravity puts it above, and centre
            // puts it over the bar.
            if (progressGravity == GRAVITY_TOP) {
                top = barBottom;
            } else if (progressGravity == GRAVITY_BOTTOM) {
                top = barTop - thumbHeight;
            } else {
                top = (barTop + barBottom - thumbHeight) / 2;
            }
            // Bounds are set from the intrinsic size on each draw, so a thumb whose size changes,
            // such as a TextDrawable, is resized here.
            thumb.setBounds(x - thumbWidth / 2, top, x - thumbWidth / 2 + thumbWidth, top + thumbHeight);
            thumb.draw(canvas);
        }
    }

    public interface OnSeekChangedListener {

        void onProgressChanged(SeekView seekView, int progress, boolean fromUser);

        /** A Left (false) or Right (true) key went down. */
        void onShowSeekBarView(boolean increase);

        /** The key went up: progress now, progress at the first key-down, direction. */
        void onSeekChanged(SeekView seekView, int progress, int progressAtKeyDown, boolean increase);
    }
}
