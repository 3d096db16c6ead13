/*
 * Extends the support RecyclerView for remote-control lists. focusSearch first lets the framework
 * find a candidate. When a FocuseManager is set, it maps both the focused view and the candidate
 * to their rows, asks the manager, and maps the answer back to the inner views. requestChildFocus
 * runs on every focus change inside the list and scrolls the new row back inside the margin band.
 * That scroll, like any three-argument smoothScrollBy, stores its dy in mDy, which callers read
 * with getDy and reset with setDy.
 */
package com.brivelia.dev.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * A RecyclerView for D-pad lists: the next focus can be chosen by a {@link FocuseManager}, the
 * focused row keeps a margin from the list's edges, and the last smooth scroll is kept as dy
 * (a focus frame subtracts it to land where the row will be once the scroll ends).
 */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    /**
     * Chooses the view that gets focus when the D-pad moves from {@code focused} (the row in
     * this list) towards {@code direction}; {@code focusedChild} is the candidate the framework
     * found (a row of this list, another view, or null). Returning {@code focused} keeps focus.
     */
    public interface FocuseManager {
        View focusSearch(android.support.v7.widget.RecyclerView parent, View focused, View focusedChild, int direction);
    }

    /**
     * Focus of a vertical list: up and down move row by row inside the list and stay on the
     * first and last row; left and right leave the list as the framework finds.
     */
    public static class LinearVerticalFocuseManager implements FocuseManager {
        @Override
        public View focusSearch(android.support.v7.widget.RecyclerView parent, View focused, View focusedChild, int direction) {
            // Only vertical moves are restricted; for any other direction the framework's
            // candidate is returned unchanged, even when it is null.
            if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) {
                return focusedChild;
            }
            // A null candidate, or one that is not a direct child of the list, keeps focus where
            // it is, so focus cannot fall off the first or last row.
            if (focusedChild == null || focusedChild.getParent() != parent) {
                return focused;
            }
            return focusedChild;
        }
    }

    /**
     * While null, focusSearch returns the framework's candidate untouched.
     */
    private FocuseManager mFocuseManager;
    private int mMargin;
    /**
     * Overwritten by every three-argument smoothScrollBy, including the margin scroll started in
     * requestChildFocus.
     */
    private int mDy;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFocuseManager(FocuseManager focuseManager) {
        mFocuseManager = focuseManager;
    }

    /** Pixels kept between the focused row and the top or bottom edge, scrolling if needed. */
    public void setMargin(int margin) {
        mMargin = margin;
    }

    /** The dy of the last smooth scroll (0 once a caller has used it and reset it). */
    public int getDy() {
        return mDy;
    }

    public void setDy(int dy) {
        mDy = dy;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Computed first so the manager can accept, replace or veto it.
        View candidate = super.focusSearch(focused, direction);
        if (mFocuseManager == null) {
            return candidate;
        }
        // The manager works on rows (direct children), whatever view inside a row has focus.
        View row = findContainingItemView(focused);
        View candidateRow = candidate == null ? null : findContainingItemView(candidate);
        View result = mFocuseManager.focusSearch(this, row != null ? row : focused,
                candidateRow != null ? candidateRow : candidate, direction);
        // The manager answers in rows; when it keeps the current row, the inner view that had
        // focus is returned instead of the row, so focus does not jump to the row container.
        if (result != null && result == row) {
            return focused;
        }
        // Likewise, accepting the candidate's row hands back the framework's own candidate view
        // inside that row.
        if (result != null && result == candidateRow) {
            return candidate;
        }
        // Any other view the manager picks, or null, is returned as it is.
        return result;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // A margin of 0 or less turns the edge scrolling off, and only direct rows are measured
        // against the list's edges.
        if (mMargin <= 0 || child == null || child.getParent() != this) {
            return;
        }
        // Example: margin 40 and height 600. A row with top 20 gives dy = 20 - 40 = -20, scrolling
        // up 20. A row with bottom 590 gives dy = 590 + 40 - 600 = 30, scrolling down 30.
        int dy = 0;
        if (child.getTop() - mMargin < 0) {
            dy = child.getTop() - mMargin;
        } else if (child.getBottom() + mMargin > getHeight()) {
            dy = child.getBottom() + mMargin - getHeight();
        }
        if (dy != 0) {
            smoothScrollBy(0, dy);
        }
    }

    @Override
    public void smoothScrollBy(int dx, int dy, Interpolator interpolator) {
        // Stored before delegating, so getDy reports the last requested distance, not the distance
        // actually scrolled.
        mDy = dy;
        super.smoothScrollBy(dx, dy, interpolator);
    }
}
