/*
 * Reads the stored scale choice from the shared preference store, giving 0 when none was saved.
 * The context is unused, and PreferenceUtil.init must have run first.
 */
package com.brivelia.dev.common.pref;

import android.content.Context;

import com.brivelia.dev.common.preference.PreferenceUtil;

/**
 * The picture scale the user chose.
 */
public class ScaleUtil {
    public static final String KEY_SCALE_SIZE = "scale_size";

    public static int getScaleSize(Context context) {
        return PreferenceUtil.getInt(KEY_SCALE_SIZE, 0);
    }
}
