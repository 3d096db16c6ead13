package com.brivelia.dev.common.time;

import android.content.Context;

public class TimeUtil {

    /** Now, in epoch ms. */
    public static long getCurrentTime(Context context) {
        return System.currentTimeMillis();
    }
}
