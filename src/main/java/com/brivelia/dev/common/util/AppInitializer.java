package com.brivelia.dev.common.util;

import android.content.Context;

import com.brivelia.dev.common.preference.PreferenceUtil;

/**
 * Sets up the helpers that are called without a Context.
 */
public class AppInitializer {

    public static void init(Context context) {
        PreferenceUtil.init(context);
    }
}
