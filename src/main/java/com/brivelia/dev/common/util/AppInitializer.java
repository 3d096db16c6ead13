/*
 * Prepares the preference store and, when given the Application, starts activity tracking for
 * Blur.
 */
package com.brivelia.dev.common.util;

import android.app.Application;
import android.content.Context;

import com.brivelia.dev.common.blur.Blur;
import com.brivelia.dev.common.preference.PreferenceUtil;

/**
 * Sets up the helpers that are called without a Context.
 */
public class AppInitializer {

    public static void init(Context context) {
        PreferenceUtil.init(context);
        // Any other Context, such as an activity, skips tracking and leaves Blur.sCurrentActivity
        // unset.
        if (context instanceof Application) {
            Blur.trackActivities((Application) context);
        }
    }
}
