/*
 * Keeps at most one notice TextView on a VideoView. setNotice only stores the notice, and nothing
 * changes on screen until show applies it. On the first show with a notice, show creates the view
 * and adds it to the player; after that the same view is reused for new texts and hidden when the
 * notice is null. Without a VideoView, show does nothing.
 */
package com.brivelia.player.notice;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.player.Media.VideoView;
import com.xw.app.main.R;

/**
 * Shows a channel's notice in the middle of the player, in place of its picture. setNotice(null)
 * and then show() take the notice away.
 */
public class NoticeManager {

    private final VideoView mVideoView;

    /**
     * Created once, on the first show that has a notice, and afterwards only shown or hidden; it
     * is never removed from the VideoView.
     */
    private TextView mNoticeView;

    private NoticeInfo mNotice;

    public NoticeManager(VideoView videoView) {
        mVideoView = videoView;
    }

    public void setNotice(NoticeInfo notice) {
        mNotice = notice;
    }

    public void show() {
        if (mVideoView == null) {
            return;
        }
        if (mNotice == null) {
            if (mNoticeView != null) {
                mNoticeView.setVisibility(View.GONE);
            }
            return;
        }
        if (mNoticeView == null) {
            mNoticeView = new TextView(mVideoView.getContext());
            // Padding and text size come from ScreenParameter.getFitSize so they scale with the
            // screen, and the fitted size is applied in pixels (COMPLEX_UNIT_PX).
            int padding = ScreenParameter.getFitSize(mVideoView.getContext(), 24);
            mNoticeView.setPadding(padding, padding, padding, padding);
            mNoticeView.setBackgroundResource(R.drawable.bg_pop);
            mNoticeView.setTextColor(0xFFFFFFFF);
            mNoticeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenParameter.getFitSize(mVideoView.getContext(), 30));
            mNoticeView.setGravity(Gravity.CENTER);
            // Under the player's controllers, so that menus still show over it.
            mVideoView.addView(mNoticeView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Runs on every show, so a later setNotice with different text replaces the text in the
        // same view.
        mNoticeView.setText(mNotice.message);
        mNoticeView.setVisibility(View.VISIBLE);
    }
}
