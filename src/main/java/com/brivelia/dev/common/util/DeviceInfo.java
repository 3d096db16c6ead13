/*
 * Fetches the device location from the live service on a worker thread and keeps its three fields
 * in the preference store, where the getters read them without any network access. requestLocation
 * is the only writer, so until it has succeeded each getter gives "". getNetworkType does not use
 * the store; it asks ConnectivityManager on each call.
 */
package com.brivelia.dev.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.net.HttpRequester;

import org.json.JSONObject;

/**
 * Where the device is, as the live service locates it ({@code /location} → {province, city,
 * region}), kept in the preference store: {@code device_province}, {@code city}, {@code region}.
 */
public class DeviceInfo {
    private static final String KEY_PROVINCE = "device_province";

    /** Asks the live service on a worker; the listener is called on the main thread either way. */
    public static void requestLocation(final Context context, final SoManagerUtil.OnCompleteListener listener) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // This is a blocking call, which is why it runs on ThreadUtil's pool. A null
                // answer leaves the stored values unchanged.
                String json = HttpRequester.getInstance(context).doGet(ApiConfig.getInstance().getBaseUrl() + "/location");
                try {
                    if (json != null) {
                        JSONObject location = new JSONObject(json);
                        // optString gives "" for a missing key, so a field absent from the answer
                        // replaces the kept value with "".
                        PreferenceUtil.putString(KEY_PROVINCE, location.optString("province"));
                        PreferenceUtil.putString("city", location.optString("city"));
                        PreferenceUtil.putString("region", location.optString("region"));
                    }
                } catch (Exception e) {
                    // A parse failure is only logged. The listener below is still called, so it
                    // can't tell success from failure.
                    LogUtil.e("DeviceInfo", "bad location: " + e);
                }
                if (listener != null) {
                    HttpExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                }
            }
        });
    }

    /** The province, e.g. "广东省"; "" while unknown. */
    public static String getProvince(Context context) {
        return PreferenceUtil.getString(KEY_PROVINCE, "");
    }

    /**
     * The getters don't use the context argument; they read the store directly.
     */
    public static String getCity(Context context) {
        return PreferenceUtil.getString("city", "");
    }

    /** The region, e.g. "广东"; "" while unknown. */
    public static String getArea(Context context) {
        return PreferenceUtil.getString("region", "");
    }

    /** "wifi", "ethernet", "mobile", another type's name, or "none". */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but isn't connected also gives "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Any other type returns NetworkInfo's own name for it, unchanged.
                return info.getTypeName();
        }
    }
}
