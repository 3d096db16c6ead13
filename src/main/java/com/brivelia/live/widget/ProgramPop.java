/*
 * A non-focusable, full-width popup inflated from one layout. setProgram fills its three text
 * views through format strings, getContainer exposes the ad slot for callers to fill, and show
 * places the pop at the bottom-left of the anchor's window. The texts can be set before or after
 * showing, because the views exist from construction.
 */
package com.brivelia.live.widget;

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
 * The programme pop at the bottom of the live picture: the channel, the programme on air and
 * the next one, beside a container for a content ad. It leaves the keys to the activity, which
 * closes it on BACK.
 */
public class ProgramPop extends PopupWindow {
    private final TextView mChannelView;
    private final TextView mCurrentView;
    private final TextView mNextView;
    private final ViewGroup mContainer;

    public ProgramPop(Context context) {
        // Inflated without a parent, so the root's own layout params are not applied and the
        // popup's size comes from these arguments. false leaves it unfocusable, so keys stay with
        // the window below.
        super(LayoutInflater.from(context).inflate(R.layout.ly_program_pop, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        View content = getContentView();
        mChannelView = (TextView) content.findViewById(R.id.program_channel);
        mCurrentView = (TextView) content.findViewById(R.id.program_current);
        mNextView = (TextView) content.findViewById(R.id.program_next);
        mContainer = (ViewGroup) content.findViewById(R.id.program_ad_container);
    }

    /** Channel label and the titles on air and next; an empty title reads as 暂无节目信息. */
    public void setProgram(String channel, String current, String next) {
        Context context = getContentView().getContext();
        mChannelView.setText(channel);
        // Both lines are format strings with one argument, and a null or empty title is replaced
        // by the program_none string.
        mCurrentView.setText(context.getString(R.string.program_now, orEmpty(context, current)));
        mNextView.setText(context.getString(R.string.program_next, orEmpty(context, next)));
    }

    /** The slot for the content ad beside the programmes. */
    public ViewGroup getContainer() {
        return mContainer;
    }

    /** Shows the pop along the bottom of the anchor's window. */
    public void show(View anchor) {
        // A second call while the pop is showing does nothing, so the position is not re-applied.
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
        }
    }

    private static String orEmpty(Context context, String title) {
        return TextUtils.isEmpty(title) ? context.getString(R.string.program_none) : title;
    }
}
