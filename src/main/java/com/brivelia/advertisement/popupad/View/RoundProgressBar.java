/*
 * Draws a progress ring: a faint full circle, an orange arc running clockwise from twelve o'clock
 * for progress/max, and the whole percentage centred inside. The values are volatile and redraws
 * use postInvalidate, so a worker thread can set them.
 */
package com.brivelia.advertisement.popupad.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the download progress, the percentage in its middle.
 * setMax and setProgress may be called from a worker thread.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int max = 100;
    private volatile int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMax(int max) {
        // A zero or negative max becomes 1, so the divisions in onDraw never divide by zero.
        this.max = max > 0 ? max : 1;
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side and sits in the top-left square; its stroke is a tenth of
        // that side, and at least 1 px.
        float size = Math.min(getWidth(), getHeight());
        float stroke = Math.max(size / 10, 1);
        // The oval is inset by half the stroke so that the thick line is not clipped at the edges.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x55FFFFFF);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFFE99401);
        // A start of -90 is twelve o'clock, so progress 25 of 100 sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

        // The percent is an integer rounded down, so 1 of 3 shows 33%.
        int percent = progress * 100 / max;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of ascent+descent moves the baseline down until
        // the text is centred vertically.
        canvas.drawText(percent + "%", size / 2, size / 2 - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
