/*
 * Logs at info and error level, under the tag "live" unless another tag is given.
 */
package com.brivelia.dev.common.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "live";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
