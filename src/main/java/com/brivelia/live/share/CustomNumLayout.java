/*
 * Draws a fixed six-cell code box and keeps the entered characters in a StringBuilder. Callers
 * feed keys through append, deleteLast and clear, each of which redraws, and read the result with
 * getNumber. The return value of append tells the caller when the sixth character arrives.
 */
package com.brivelia.live.share;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * The share-code box: six cells that fill with the keys pressed on the number pad. The cell to
 * fill next has an orange frame.
 */
public class CustomNumLayout extends View {
    private static final int CODE_LENGTH = 6;
    private static final int COLOR_CELL = 0xFF3A3A3A;
    private static final int COLOR_NEXT = 0xFFE99401;
    private static final int COLOR_TEXT = 0xFFFFFFFF;

    private final StringBuilder mNumber = new StringBuilder();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCell = new RectF();
    private final int mGap;

    public CustomNumLayout(Context context) {
        this(context, null);
    }

    public CustomNumLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomNumLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Gap between cells, scaled from 10 design units; onMeasure and onDraw both rely on it.
        mGap = ScreenParameter.getFitWidth(context, 10);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void clear() {
        mNumber.setLength(0);
        invalidate();
    }

    public void deleteLast() {
        if (mNumber.length() > 0) {
            mNumber.setLength(mNumber.length() - 1);
            invalidate();
        }
    }

    /**
     * Adds a key to the code and returns true when that key completes it. A key pressed on a
     * complete code is not taken (false): the code waits for submit, delete or clear.
     */
    public boolean append(String key) {
        // Empty keys are ignored, and each accepted key fills the next cell.
        if (TextUtils.isEmpty(key) || mNumber.length() >= CODE_LENGTH) {
            return false;
        }
        mNumber.append(key);
        invalidate();
        return mNumber.length() >= CODE_LENGTH;
    }

    public String getNumber() {
        return mNumber.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At design scale, six 60-unit cells and five 10-unit gaps give 410 units of width before
        // the parent spec is applied.
        int width = CODE_LENGTH * ScreenParameter.getFitWidth(getContext(), 60) + (CODE_LENGTH - 1) * mGap;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(ScreenParameter.getFitHeight(getContext(), 60), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cells share whatever width the view was given: at 410 px with a 10 px gap, each cell is
        // (410 - 50) / 6 = 60 px.
        float cellWidth = (getWidth() - (CODE_LENGTH - 1) * mGap) / (float) CODE_LENGTH;
        float height = getHeight();
        mPaint.setTextSize(height * 0.6f);
        for (int i = 0; i < CODE_LENGTH; i++) {
            float left = i * (cellWidth + mGap);
            mCell.set(left, 0, left + cellWidth, height);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLOR_CELL);
            canvas.drawRect(mCell, mPaint);
            // Only the cell whose index equals the length gets the frame, so once all six are
            // filled no frame is drawn.
            if (i == mNumber.length()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(Math.max(2f, height / 20));
                mPaint.setColor(COLOR_NEXT);
                canvas.drawRect(mCell, mPaint);
            } else if (i < mNumber.length()) {
                mPaint.setColor(COLOR_TEXT);
                // ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down until the glyph is centred vertically.
                canvas.drawText(mNumber.substring(i, i + 1), mCell.centerX(),
                        mCell.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
            }
        }
    }
}
