/*
 * setAdapter builds every child at once, with no recycling, and wires each child's click to the
 * listener with its position. onMeasure gives each child an exact cell width and sums the row
 * heights. onLayout then places the children by column and row from those measured sizes, so
 * layout depends on measure having run first.
 */
package com.brivelia.live.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.brivelia.dev.common.util.ScreenParameter;

/**
 * A grid of the adapter's views, four to a row, each cell an equal share of the width. Every
 * cell is focusable and a click on it reports its position.
 */
public class MyGridLayout extends ViewGroup {
    private static final int COLUMNS = 4;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private final int mSpacing;
    private OnItemClickListener mListener;

    public MyGridLayout(Context context) {
        this(context, null);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSpacing = ScreenParameter.getFitSize(context, 10);
    }

    public void setAdapter(Adapter adapter) {
        // Old children are dropped first, and a null adapter leaves the grid empty.
        removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            View child = adapter.getView(i, null, this);
            child.setFocusable(true);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(v, position);
                    }
                }
            });
            addView(child);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The spec width minus padding and three gaps is split four ways: 1000 px with 10 px
        // spacing gives (1000 - 30) / 4 = 242 px per cell. The result is never negative.
        int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * mSpacing) / COLUMNS);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A positive fixed height is honoured exactly; otherwise the child is free to take its
            // own height.
            int childHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), childHeightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes at its fourth child or at the last child, and spacing goes above every
            // row but the first. Six children of 100 px make 100 + 100 + 10 = 210 px, plus
            // padding.
            if (i % COLUMNS == COLUMNS - 1 || i == getChildCount() - 1) {
                height += rowHeight + (i >= COLUMNS ? mSpacing : 0);
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int column = i % COLUMNS;
            // All children were measured to the same cell width, so the column alone fixes the
            // left edge.
            int left = getPaddingLeft() + column * (child.getMeasuredWidth() + mSpacing);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // Row height is the tallest child in the row, so shorter cells keep their tops aligned
            // and leave space below.
            if (column == COLUMNS - 1) {
                top += rowHeight + mSpacing;
                rowHeight = 0;
            }
        }
    }
}
