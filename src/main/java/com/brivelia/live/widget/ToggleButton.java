/*
 * Draws a pill-shaped switch from one boolean, mOn, which both onDraw and clicks read.
 * setToggleOn/Off change it and redraw without calling the listener, so code can mirror a stored
 * setting without being told about it again. performClick flips it, redraws, then notifies. The
 * default size is a 72x36 box passed through ScreenParameter, and onDraw places the knob from the
 * current height.
 */
package com.brivelia.live.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * An on/off switch: a green track with the knob right when on, a grey one with the knob left
 * when off. setToggleOn/Off only show a state; a click flips it and tells the listener.
 */
public class ToggleButton extends View {
    private static final int COLOR_ON = 0xFF2E9E4F;
    private static final int COLOR_OFF = 0xFF6B6B6B;
    private static final int COLOR_KNOB = 0xFFFFFFFF;

    public interface OnToggleListener {
        void onToggleSatteChanged(ToggleButton toggleButton, boolean on);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mOn;
    private OnToggleListener mListener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this a plain View would not turn taps or the OK key on the focused view into
        // performClick calls.
        setClickable(true);
    }

    public void setToggleOn() {
        mOn = true;
        invalidate();
    }

    public void setToggleOff() {
        mOn = false;
        invalidate();
    }

    public void setOnToggleListener(OnToggleListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener runs, so the listener's on argument matches later
        // reads. super.performClick then runs any OnClickListener.
        mOn = !mOn;
        invalidate();
        if (mListener != null) {
            mListener.onToggleSatteChanged(this, mOn);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the fitted design size unless the parent's spec overrides it: EXACTLY
        // uses the spec size and AT_MOST caps at it.
        setMeasuredDimension(resolveSize(ScreenParameter.getFitWidth(getContext(), 72), widthMeasureSpec),
                resolveSize(ScreenParameter.getFitHeight(getContext(), 36), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        // The knob's centre is half the height in from the chosen end. With a 72x36 view the
        // radius is 18, so the knob sits at x = 18 (off) or x = 54 (on), drawn with radius 14.4.
        float radius = h / 2;
        mTrack.set(0, 0, getWidth(), h);
        mPaint.setColor(mOn ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);
        mPaint.setColor(COLOR_KNOB);
        canvas.drawCircle(mOn ? getWidth() - radius : radius, radius, radius * 0.8f, mPaint);
    }
}
