// Stand-in for digital-TV (tuner) playback. A tuner is a device this build has none of: the class
// holds what LiveControllerManager calls, lists no channels and plays nothing. Nothing in the app
// creates it, so the DTV category and the DTV branches of LiveControllerManager stay off.
package com.brivelia.live.dtv;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.live.db.LiveChannel;

import java.util.ArrayList;

/**
 * Keeps no state, so any number of instances behave alike.
 */
public class DtvHelper {
    private static final String TAG = "DtvHelper";

    /** The tuner's channels; none without a tuner. */
    public ArrayList<LiveChannel> getChannels() {
        // Returns a new empty list on every call, so callers may add to it without affecting other
        // results.
        return new ArrayList<>();
    }

    /** Starts tuner playback of a DTV channel. */
    public void playChannel(LiveChannel channel) {
        // Only logs; a null channel is logged with null as its name.
        LogUtil.i(TAG, "no tuner to play " + (channel == null ? null : channel.name));
    }

    /** Retunes while tuner playback runs. */
    public void switchChannel(LiveChannel channel) {
        // Goes through playChannel, so switching also only logs.
        playChannel(channel);
    }

    /** Ends tuner playback before a network channel plays; nothing plays without a tuner. */
    public void stopPlay() {
    }

    /** Ends tuner playback when the live screen goes. */
    public void stop() {
        // Delegates to stopPlay, so it does nothing either.
        stopPlay();
    }
}
