/*
 * Keeps the difference between the service's clock and the device clock in the preference store,
 * and adds it to the device time on every read.
 */
package com.brivelia.dev.common.time;

import android.content.Context;

import com.brivelia.dev.common.preference.PreferenceUtil;

public class TimeUtil {
    private static final String KEY_SERVER_OFFSET = "server_time_offset";

    /** Now by the live service's clock, in epoch ms: the device clock plus the service's offset. */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis() + PreferenceUtil.getInt(KEY_SERVER_OFFSET, 0) * 1000L;
    }

    /** Keeps the service's offset: how far its clock (an answer's Date) is from the device's, in s. */
    public static void setServerTime(long serverTime) {
        // The offset is kept in whole seconds, truncated toward zero: a server time 10,500 ms
        // ahead stores 10, so getCurrentTime adds 10,000 ms.
        PreferenceUtil.putInt(KEY_SERVER_OFFSET, (int) ((serverTime - System.currentTimeMillis()) / 1000));
    }
}
