/*
 * Draws a back drawable stretched to its bounds with one centred line of text over it, the text
 * size scaled from design units through ScreenParameter. The intrinsic size follows the current
 * text, but changing the text only invalidates, so the owner has to set new bounds, as SeekView
 * does on each draw.
 */
package com.brivelia.live.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * One line of text drawn centred over a back drawable: the time label of the seek thumb. It is as
 * large as the back drawable, widened when the text needs more room.
 */
public class TextDrawable extends Drawable {

    private final Context context;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Drawable backDrawable;

    private String text = "";

    public TextDrawable(Context context) {
        this.context = context;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ScreenParameter.getFitSize(context, 20));
    }

    public void setBackDrawable(Drawable drawable) {
        backDrawable = drawable;
        invalidateSelf();
    }

    /** Size in units of the 1280x720 design. */
    public void setTextSize(int size) {
        paint.setTextSize(ScreenParameter.getFitSize(context, size));
        invalidateSelf();
    }

    public void setText(String text) {
        // Null becomes the empty string, so drawing and measuring never see null.
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (backDrawable != null) {
            backDrawable.setBounds(bounds);
            backDrawable.draw(canvas);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this shifts the baseline until the middle of the glyphs sits on
        // the centre of the bounds.
        float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The text width gets one text size of margin, half on each side: 60 px of text at size 20
        // needs 80 px, which beats a 70 px back drawable.
        int textWidth = (int) Math.ceil(paint.measureText(text) + paint.getTextSize());
        return Math.max(backDrawable == null ? 0 : backDrawable.getIntrinsicWidth(), textWidth);
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The text height gets half a text size of margin.
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent + paint.getTextSize() / 2);
        return Math.max(backDrawable == null ? 0 : backDrawable.getIntrinsicHeight(), textHeight);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // Alpha and colour filter go to both the text and the back, so the two fade together.
        if (backDrawable != null) backDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (backDrawable != null) backDrawable.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the back drawable's own opacity is.
        return PixelFormat.TRANSLUCENT;
    }
}
