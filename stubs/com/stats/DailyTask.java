// Stand-in for the stats SDK's DailyTask (com.stats.DailyTask), which no registry serves. There is
// no stats service behind it: every call is written to the log, and nothing is sent.
package com.stats;

import android.content.Context;
import android.util.Log;

import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.LiveChannel;

public class DailyTask {
    private static final String TAG = "DailyTask";

    private static String name(ChannelType type) {
        return type == null ? "" : type.name;
    }

    private static String name(LiveChannel channel) {
        return channel == null ? "" : channel.vid + " " + channel.name;
    }

    /** The daily report, run once a day. */
    public static void execute(Context context) {
        Log.i(TAG, "execute");
    }

    /** A page the user was on. */
    public static void record(Context context, String page) {
        Log.i(TAG, "record " + page);
    }

    /** A category chosen. */
    public static void report(Context context, String desc, String descId, ChannelType type) {
        Log.i(TAG, "report " + desc + " (" + descId + ") " + name(type));
    }

    /** A channel clicked (click) or a notice on it shown (!click). */
    public static void report(Context context, String desc, String descId, LiveChannel channel,
                              ChannelType type, boolean click) {
        Log.i(TAG, (click ? "click " : "show ") + desc + " (" + descId + ") " + name(channel) + " " + name(type));
    }

    /** How long a channel was watched, in ms. */
    public static void reportPlayDuration(Context context, LiveChannel channel, ChannelType type, long ms) {
        Log.i(TAG, "play duration " + name(channel) + " " + name(type) + " " + ms + " ms");
    }
}
