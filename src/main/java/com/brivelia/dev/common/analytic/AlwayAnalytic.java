/*
 * Sends the last-watched channel to Umeng analytics as the custom event live_last_data.
 */
package com.brivelia.dev.common.analytic;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class AlwayAnalytic {

    /** Reports the channel watched last and when its watch started (epoch s). */
    public static void sendLastLiveData(Context context, String vid, String name, long startSec) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", vid);
        map.put("name", name);
        // The seconds are sent as decimal text, since the event map holds only strings.
        map.put("start", String.valueOf(startSec));
        MobclickAgent.onEvent(context, "live_last_data", map);
    }
}
