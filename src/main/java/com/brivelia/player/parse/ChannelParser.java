/*
 * Serves the live screen's settings from the JSON configuration SoManagerUtil holds, and each
 * getter reads that configuration afresh and falls back to a default when a key is missing. parse
 * turns a source into a playable address and records the vid and address being played. The notify
 * and report methods send GET requests to the live service's /report on a worker thread, carrying
 * touch mode and that recorded pair. Share-code channels are fetched with parseShareCode, merged
 * and written to a file by saveCustomChannels, and then announced by broadcast.
 */
package com.brivelia.player.parse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.util.FileDownloader;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.net.HttpRequester;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.ResponseBody;

/**
 * The so parser: resolves play addresses, answers the so service's settings (from the
 * configuration SoManagerUtil loaded; defaults before that), keeps the share-code channels and
 * reports plays to the live service ({@code /report?event=…}).
 */
public class ChannelParser {
    private static final String TAG = "ChannelParser";
    private static final String SHARE_FILE = "share_channels.json";
    private static final long DEFAULT_SHOW_AD_TIME = 5 * 60 * 1000L;
    private static final int DEFAULT_P2P_RETRY = 3;

    /**
     * These volatile statics are written on the caller's thread (setTouchMode, parse) and read
     * whenever report builds a URL, which may happen on other threads.
     */
    private static volatile boolean sTouchMode;
    private static volatile String sPlayingVid = "";
    private static volatile String sPlayingUrl = "";

    /**
     * No cache is kept, so a configuration that SoManagerUtil loads later is picked up at once by
     * every getter.
     */
    private static JSONObject config() {
        return SoManagerUtil.getConfig();
    }

    private static Context context() {
        return ComponentContext.getContext();
    }

    public static void setTouchMode(boolean touchMode) {
        sTouchMode = touchMode;
    }

    public static boolean isInitialized() {
        // Depends only on SoManagerUtil.sSoManager being set, not on which keys the configuration
        // holds.
        return SoManagerUtil.sSoManager != null;
    }

    private static String soValue(String key) {
        // Both a missing "so" object and a missing key give "", so the so getters never return
        // null.
        JSONObject so = config().optJSONObject("so");
        return so == null ? "" : so.optString(key);
    }

    public static String getSoVersion() {
        return soValue("version");
    }

    public static String getSoModel() {
        return soValue("model");
    }

    public static String getSoType() {
        return soValue("type");
    }

    /** The exit recommendations (JSON array), "" until loaded. */
    public static String getExitJson() {
        JSONArray exit = config().optJSONArray("exit");
        return exit == null ? "" : exit.toString();
    }

    /** How long to play before the interaction ad, in ms. */
    public static long getShowAdTime() {
        // ad_delay is in seconds, so for example 30 gives 30000 ms; an absent key gives the
        // default of 5 * 60 * 1000 = 300000 ms, while a present but non-numeric value gives
        // optLong's 0, that is 0 ms.
        return config().has("ad_delay") ? config().optLong("ad_delay") * 1000 : DEFAULT_SHOW_AD_TIME;
    }

    public static int getP2pRetryCount() {
        // optInt returns 3 when p2p_retry is missing or not a number.
        return config().optInt("p2p_retry", DEFAULT_P2P_RETRY);
    }

    /** The channel to start with; ≤ 0 = none. */
    public static int getStartChannelVid() {
        return config().optInt("start_vid", -1);
    }

    /** The configured order of the type ids (a new list each time). */
    public static ArrayList<Integer> getTypeOrder() {
        ArrayList<Integer> order = new ArrayList<>();
        JSONArray ids = config().optJSONArray("type_order");
        // The null check sits in the loop condition, so a missing type_order yields an empty list;
        // entries that are not numbers become 0 through optInt.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            order.add(ids.optInt(i));
        }
        return order;
    }

    private static boolean listed(String key, int id) {
        // Linear scan of the int array stored under key. A missing array means no id is listed,
        // and a non-numeric entry reads as 0.
        JSONArray ids = config().optJSONArray(key);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTypeHidden(int typeId) {
        return listed("hidden_types", typeId);
    }

    public static boolean isFiltered(int typeId) {
        return listed("filtered_types", typeId);
    }

    /** The local test list {data: [{id}]}, "" when none. */
    public static String getLocalTestConfig() {
        JSONObject test = config().optJSONObject("local_test");
        return test == null ? "" : test.toString();
    }

    /** A source without its "soft:" prefix and "$quality" suffix. */
    private static String plainUrl(String url) {
        if (url.startsWith("soft:")) {
            url = url.substring(5);
        }
        int quality = url.lastIndexOf('$');
        // Testing > 0 rather than >= 0 keeps a string that begins with '$' whole, so "$x" stays
        // "$x".
        return quality > 0 ? url.substring(0, quality) : url;
    }

    private static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** True for addresses the soft decoder must play. */
    public static boolean isSpecialUrl(String url) {
        // Every non-http(s) address counts, and so does a "soft:" prefix even in front of http; an
        // empty or null url never counts.
        return !TextUtils.isEmpty(url) && (url.startsWith("soft:") || !isHttp(url));
    }

    /**
     * The address to play for a source, "" when it can't be reached. Blocking. HTTP sources are
     * tried; others (vjms://, notice://, rtmp://…) are for the player and its engines.
     */
    public static String parse(String vid, String url) {
        // Returns before touching the recorded pair, so an empty source leaves the previous vid
        // and address in place for later reports.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String target = plainUrl(url);
        // Recorded before the reachability check, so notifyPlaying and notifyBuffering report this
        // source even when it later turns out unreachable.
        sPlayingVid = vid == null ? "" : vid;
        sPlayingUrl = target;
        // Non-HTTP addresses come back without any request. Because plainUrl cuts at the last '$',
        // a notice payload keeps its whole text only when each '$' in it is percent-encoded, which
        // is the form NoticeInfo describes.
        if (!isHttp(target)) {
            return target;
        }
        try {
            // A non-null response body counts as reachable and is closed unread; a null body or
            // any exception ends in "".
            ResponseBody body = HttpRequester.getInstance(context()).getResponseBody(target);
            if (body != null) {
                body.close();
                return target;
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "parse " + target + ": " + e);
        }
        return "";
    }

    private static void report(String event, Bundle data) {
        // For example, event "play" in touch mode gives BASE/report?event=play&touch=1, followed
        // by &key=value for each bundle entry with both sides Uri-encoded; the event itself is
        // appended as given.
        final StringBuilder url = new StringBuilder(ApiConfig.getInstance().getBaseUrl())
                .append("/report?event=").append(event).append("&touch=").append(sTouchMode ? 1 : 0);
        if (data != null) {
            for (String key : data.keySet()) {
                // String.valueOf turns a null value into the text "null" rather than dropping the
                // entry.
                url.append('&').append(Uri.encode(key)).append('=').append(Uri.encode(String.valueOf(data.get(key))));
            }
        }
        // The URL is built on the caller's thread, so touch mode and the recorded pair are
        // captured at call time; only the GET runs on ThreadUtil's thread, and its answer is
        // ignored.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                HttpRequester.getInstance(context()).doGet(url.toString());
            }
        });
    }

    private static Bundle playing() {
        // A fresh bundle holding the last vid and address that parse recorded, or empty strings if
        // parse has not run yet.
        Bundle b = new Bundle();
        b.putString("vid", sPlayingVid);
        b.putString("url", sPlayingUrl);
        return b;
    }

    /** Reports a play: url, name, source, isFromWifi. */
    public static void parse(Bundle data) {
        report("play", data);
    }

    /** Reports a channel none of whose sources played: name, vid, successCount. */
    public static void notifyPlayFail(Bundle data) {
        report("play_fail", data);
    }

    public static void notifyPlaying() {
        report("playing", playing());
    }

    public static void notifyBuffering() {
        report("buffering", playing());
    }

    /** Reports a watch: name, duration (s), endTime (ms). */
    public static void reportPlayTime(Bundle data) {
        report("play_time", data);
    }

    public static void recordPopupShow(String key, Object adId) {
        Bundle b = new Bundle();
        b.putString("key", key);
        // String.valueOf accepts any id object, and a null id becomes "null".
        b.putString("adId", String.valueOf(adId));
        report("popup_show", b);
    }

    /** The channels {live: […]} a share code stands for; "" when the code is not valid. Blocking. */
    public static String parseShareCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        // Blocks on the GET. The answer counts only if it parses as an object that has a "live"
        // array; any answer that fails to parse gives "".
        String json = HttpRequester.getInstance(context())
                .doGet(ApiConfig.getInstance().getBaseUrl() + "/share?code=" + Uri.encode(code));
        try {
            new JSONObject(json).getJSONArray("live");
            return json;
        } catch (Exception e) {
            return "";
        }
    }

    /** The kept share-code channels {live: […]}, "" when none. */
    public static String getShareChannelConfig() {
        String text = FileDownloader.readString(FileDownloader.getFile(context(), SHARE_FILE));
        // A null from readString becomes "", which saveCustomChannels treats as having no kept
        // channels.
        return text == null ? "" : text;
    }

    /**
     * Keeps the channels of a share code, after the kept ones (same id: the new one) or in their
     * place, and sends {@link LiveControllerManager#CUSTOM_TVLIST_ACTION} so the live screen shows them.
     */
    public static synchronized void saveCustomChannels(String data, boolean keepOld) {
        // The method is synchronized, so the read, merge and write of the file happen under the
        // class lock and two saves cannot merge against the same old contents.
        try {
            JSONArray added = new JSONObject(data).getJSONArray("live");
            // Ids of the incoming channels. A kept channel with one of these ids is dropped so
            // that the new entry replaces it: for example, kept [a,b] plus added [b',c] is written
            // as [a,b',c].
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < added.length(); i++) {
                ids.add(added.getJSONObject(i).optString("id"));
            }
            JSONArray live = new JSONArray();
            String old = getShareChannelConfig();
            // When keepOld is false, or nothing is kept yet, only the added channels are written.
            if (keepOld && !TextUtils.isEmpty(old)) {
                JSONArray kept = new JSONObject(old).optJSONArray("live");
                for (int i = 0; kept != null && i < kept.length(); i++) {
                    if (!ids.contains(kept.getJSONObject(i).optString("id"))) {
                        live.put(kept.get(i));
                    }
                }
            }
            for (int i = 0; i < added.length(); i++) {
                live.put(added.get(i));
            }
            Context context = context();
            // The file is written before the broadcast so the receiver reads the new list.
            // setPackage keeps the broadcast inside this app, and goFirst makes the live screen
            // start on the first channel.
            FileDownloader.writeString(new JSONObject().put("live", live).toString(),
                    FileDownloader.getFile(context, SHARE_FILE));
            context.sendBroadcast(new Intent(LiveControllerManager.CUSTOM_TVLIST_ACTION).putExtra("goFirst", true)
                    .setPackage(context.getPackageName()));
        } catch (Exception e) {
            // A failure while parsing data or the old file leaves the file as it was, and any
            // failure skips the broadcast.
            LogUtil.e(TAG, "share channels not saved: " + e);
        }
    }
}
