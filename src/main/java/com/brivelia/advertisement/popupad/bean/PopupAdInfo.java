/*
 * Reads one popup ad from a JSON object. Absent or empty strings become null and negative timings
 * are clamped to zero; repeat arrives in seconds and is kept in milliseconds.
 */
package com.brivelia.advertisement.popupad.bean;

import org.json.JSONObject;

/**
 * One popup ad of a channel, as the so service gives it. Its kind ({@link #type}):
 * 0 opens the channel list, 1 launches an app ({@link #action}, {@link #packageName},
 * {@link #extra}), 2 downloads an app ({@link #downloadUrl} saved under {@link #packageName}),
 * 3 plays the shopping channel {@link #channel}.
 */
public class PopupAdInfo {
    public int type;
    public String adId;
    public String title;
    /** picture of the ad */
    public String url;
    public String action;
    public String extra;
    public String packageName;
    public String downloadUrl;
    /** vid of the shopping channel */
    public String channel;
    /** rating of the app, 0-5 */
    public float score;
    /** seconds after the channel starts */
    public int delay;
    /** ms between repeats; 0 = shown once */
    public long repeatInterval;
    /** the channel key it was loaded for */
    public String key;

    public PopupAdInfo(JSONObject json) {
        type = json.optInt("type", 0);
        adId = optString(json, "id");
        title = optString(json, "title");
        url = optString(json, "url");
        action = optString(json, "action");
        // The JSON names differ from the fields: extras, pkname, apkurl and channelVid fill extra,
        // packageName, downloadUrl and channel.
        extra = optString(json, "extras");
        packageName = optString(json, "pkname");
        downloadUrl = optString(json, "apkurl");
        channel = optString(json, "channelVid");
        score = (float) json.optDouble("score", 0);
        delay = Math.max(0, json.optInt("delay", 0));
        // Seconds become ms, so repeat 30 gives 30000; a negative or missing value gives 0, which
        // means the ad is shown once.
        repeatInterval = Math.max(0, json.optLong("repeat", 0)) * 1000;
    }

    /** null when the key is missing or empty, as the callers test for null */
    private static String optString(JSONObject json, String name) {
        // isNull is true for a missing key and for a JSON null, and an empty string is mapped to
        // null as well, so callers need only one test.
        String value = json.isNull(name) ? null : json.optString(name, null);
        return value == null || value.isEmpty() ? null : value;
    }

    @Override
    public String toString() {
        return "PopupAdInfo{type=" + type + ", id=" + adId + ", title=" + title + ", delay=" + delay
                + ", repeat=" + repeatInterval + "}";
    }
}
