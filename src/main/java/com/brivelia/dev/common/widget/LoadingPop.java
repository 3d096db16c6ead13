/*
 * Keeps the pop's texts current with a Runnable posted on the content view; it calls refresh and
 * posts itself again one second later while the pop shows. show starts or restarts that loop and
 * dismiss stops it, so at most one run is pending. The pop is created not focusable, so keys keep
 * going to the activity under it.
 */
package com.brivelia.dev.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xw.app.main.R;

/**
 * The buffering pop: a spinner with the channel being loaded and the network speed, both asked
 * of its {@link ILoadingControl} and refreshed every second while it shows.
 */
public class LoadingPop extends PopupWindow {
    private static final long REFRESH_MS = 1000;

    public interface ILoadingControl {
        String getLoadingSource();

        String getNetSpeed();
    }

    private final ILoadingControl mControl;
    private final TextView mSourceView;
    private final TextView mSpeedView;
    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Once the pop is dismissed, the task stops rescheduling itself, even if it was
            // already running.
            if (isShowing()) {
                getContentView().postDelayed(this, REFRESH_MS);
            }
        }
    };

    public LoadingPop(Context context, ILoadingControl control) {
        super(LayoutInflater.from(context).inflate(R.layout.ly_loading_pop, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mControl = control;
        mSourceView = (TextView) getContentView().findViewById(R.id.loading_source);
        mSpeedView = (TextView) getContentView().findViewById(R.id.loading_speed);
    }

    /** Shows the pop in the middle of the anchor's window, or only refreshes it when it shows. */
    public void show(View anchor) {
        refresh();
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
        // Removing the pending run first keeps repeated show calls from stacking several refresh
        // loops.
        getContentView().removeCallbacks(mRefreshTask);
        getContentView().postDelayed(mRefreshTask, REFRESH_MS);
    }

    /** Takes the source and speed texts from the control again. */
    public void refresh() {
        String source = mControl == null ? null : mControl.getLoadingSource();
        mSourceView.setText(source);
        // An empty or missing source hides its line instead of showing a blank one.
        mSourceView.setVisibility(TextUtils.isEmpty(source) ? View.GONE : View.VISIBLE);
        String speed = mControl == null ? null : mControl.getNetSpeed();
        // A null speed is formatted as "" into the loading_speed string, so the label's fixed text
        // still shows.
        mSpeedView.setText(getContentView().getContext().getString(R.string.loading_speed, speed == null ? "" : speed));
    }

    @Override
    public void dismiss() {
        // Stops the pending refresh before closing the window.
        getContentView().removeCallbacks(mRefreshTask);
        super.dismiss();
    }
}
