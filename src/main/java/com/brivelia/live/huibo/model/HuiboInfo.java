/*
 * Tracks which segment of a catch-up programme is due and maps programme-wide ms onto a segment
 * and an offset by summing segment lengths. seekTo either seeks inside the playing segment or
 * switches mIndex and posts MSG_PLAY_URL, and seekPosition stands in for the player's position
 * until onPlayStarted clears it. nextUrl steps on when a segment ends; reset rewinds to the first
 * one.
 */
package com.brivelia.live.huibo.model;

import android.os.Handler;

import com.brivelia.player.Media.VideoView;

/**
 * A catch-up (回看) programme as the live service cuts it: play addresses in play order, each with
 * its length. The player plays one segment at a time; positions, seeks and the duration here are
 * in ms of the whole programme.
 */
public class HuiboInfo {

    /** Message that plays a segment: obj = its address, arg1 = the ms to start at. */
    public static final int MSG_PLAY_URL = 26;

    /** ms to seek to in the segment about to play; 0 once it plays. */
    public long seekPosition;

    private final String[] mUrls;

    private final long[] mDurations;// ms

    private int mIndex;

    public HuiboInfo(String[] urls, long[] durations) {
        mUrls = urls;
        mDurations = durations;
    }

    /** The address of the segment now due. */
    public String getPlayUrl() {
        return mUrls[mIndex];
    }

    /** Steps to the next segment: its address, null after the last. */
    public String nextUrl() {
        if (mIndex + 1 >= mUrls.length) {
            return null;
        }
        mIndex++;
        seekPosition = 0;
        return mUrls[mIndex];
    }

    /** Back to the start of the programme. */
    public void reset() {
        mIndex = 0;
        seekPosition = 0;
    }

    public void onPlayStarted() {
        seekPosition = 0;
    }

    /**
     * Seeks to ms of the programme: in the segment playing the player seeks, otherwise that
     * segment is played from the offset through MSG_PLAY_URL on the handler.
     */
    public boolean seekTo(long ms, VideoView videoView, Handler handler) {
        long total = getDuration(videoView);
        if (total <= 0) {
            return false;
        }
        // Clamping to total - 1 keeps the position below the summed lengths, so the loop always
        // stops inside the array. With durations {60000, 30000} and ms 75000: 75000 ≥ 60000 gives
        // 15000 and index 1, and 15000 < 30000 stops there.
        long position = Math.max(0, Math.min(ms, total - 1));
        int index = 0;
        while (position >= mDurations[index]) {
            position -= mDurations[index];
            index++;
        }
        if (index == mIndex) {
            videoView.seekTo((int) position);
        } else {
            mIndex = index;
            seekPosition = position;
            handler.sendMessage(handler.obtainMessage(MSG_PLAY_URL, (int) position, 0, mUrls[index]));
        }
        return true;
    }

    /**
     * Sums the segment lengths without asking the player, so the total is known before any segment
     * plays; an empty array gives 0.
     */
    public long getDuration(VideoView videoView) {
        long total = 0;
        for (long duration : mDurations) {
            total += duration;
        }
        return total;
    }

    public long getPosition(VideoView videoView) {
        long start = 0;
        // The due segment starts at the sum of the lengths before mIndex: with {60000, 30000} and
        // mIndex 1 that is 60000, plus the offset within the segment.
        for (int i = 0; i < mIndex; i++) {
            start += mDurations[i];
        }
        // until the segment a seek chose plays, the player still tells of the one before
        return start + (seekPosition > 0 ? seekPosition : videoView.getPosition());
    }
}
