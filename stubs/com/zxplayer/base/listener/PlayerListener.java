// Stand-in for the zxplayer SDK's PlayerListener, which no registry serves.
package com.zxplayer.base.listener;

import android.os.Bundle;
import android.util.SparseArray;

import com.zxplayer.base.player.Player;
import com.zxplayer.base.player.VideoPlayer;
import com.zxplayer.common.media.MediaInfo;

/**
 * The player events ZxVideoView reports, always on the main thread.
 */
public interface PlayerListener {

    void onPrepared(VideoPlayer player);

    void onCompletion(VideoPlayer player);

    /** Returns true when the error was handled. */
    boolean onError(VideoPlayer player, int what, int extra);

    /** what 701 = buffering started (stall), 702 = buffering ended. */
    boolean onInfo(VideoPlayer player, int what, int extra, Bundle bundle);

    void onPreAdPrepared(Player player, long duration);

    void onMidAdPrepared(Player player, long totalDuration);

    void onMidAdComplete(Player player);

    void onPostrollAdPrepared(Player player, long totalDuration);

    void onTimedTextChanger(String text, long startTime, long endTime);

    void onBufferingUpdate(Player player, int percent);

    void onDefinition(SparseArray<MediaInfo> definitions, MediaInfo current);

    void onVideoSizeChanged(Player player, int width, int height);

    void onLogoPosition(int x, int y, int width, int height, boolean deleted);

    void onSeekComplete(Player player);
}
