// Stand-in for the TVBlack ad SDK's TVBADManager (com.tvblack.tv.utils.TVBADManager), which no
// registry serves. It hands out Builders whose Ads have nothing to show.
package com.tvblack.tv.utils;

import android.content.Context;

public class TVBADManager {
    private static TVBADManager sManager;

    private TVBADManager() {
    }

    public static synchronized TVBADManager getManager(Context context, String appKey, String channel) {
        if (sManager == null) {
            sManager = new TVBADManager();
        }
        return sManager;
    }

    public Builder creadBuilder() {
        return new Builder();
    }
}
