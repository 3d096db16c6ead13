/*
 * Reads the live service's base address from preferences on demand and trims it; the single
 * eagerly made instance keeps no state of its own.
 */
package com.brivelia.live.net.config;

import android.text.TextUtils;

import com.brivelia.dev.common.preference.PreferenceUtil;

/**
 * Where the live service is. The address is a setting, the preference {@link #KEY_BASE_URL}
 * (e.g. "http://127.0.0.1:8686"); it is read on every call, so a changed setting counts at once.
 */
public class ApiConfig {
    public static final String KEY_BASE_URL = "api_base_url";
    private static final ApiConfig INSTANCE = new ApiConfig();

    public static ApiConfig getInstance() {
        return INSTANCE;
    }

    /** The base URL without a trailing "/"; "" while no address is set. */
    public String getBaseUrl() {
        String url = PreferenceUtil.getString(KEY_BASE_URL);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
