/*
 * Sends Umeng analytics events for entries. A show or a click carries the entry as the event's
 * label, while an ad show sends entry, title and url as separate attributes of one event.
 */
package com.brivelia.dev.common.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Analytics of the entry path (page > panel > item) the user went through.
 */
public class HintUtil {

    public static void showHint(Context context, String entry) {
        MobclickAgent.onEvent(context, "live_entry_show", entry);
    }

    public static void reportClick(Context context, String entry) {
        MobclickAgent.onEvent(context, "live_entry_click", entry);
    }

    public static void reportShow(Context context, String entry, String title, String url) {
        HashMap<String, String> map = new HashMap<>();
        map.put("entry", entry);
        map.put("title", title);
        map.put("url", url);
        MobclickAgent.onEvent(context, "live_entry_ad_show", map);
    }
}
