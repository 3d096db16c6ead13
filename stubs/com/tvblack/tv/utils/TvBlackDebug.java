// Stand-in for the TVBlack ad SDK's TvBlackDebug (com.tvblack.tv.utils.TvBlackDebug), which no
// registry serves: the switch for the SDK's own logging.
package com.tvblack.tv.utils;

public class TvBlackDebug {
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    static boolean isDebug() {
        return sDebug;
    }
}
