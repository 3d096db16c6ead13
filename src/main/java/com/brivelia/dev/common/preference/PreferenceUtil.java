/*
 * Static wrappers over one private SharedPreferences file, used by the helpers that take no
 * Context. init must be called before any getter or putter, because every method reads
 * sPreferences and would throw a NullPointerException before it is set. Writes use apply, so the
 * in-memory value changes at once and the disk write happens in the background.
 */
package com.brivelia.dev.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store.
 */
public class PreferenceUtil {
    private static final String NAME = "live_preference";
    private static SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sPreferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return sPreferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        sPreferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return sPreferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        sPreferences.edit().putInt(key, value).apply();
    }

    /**
     * The put overloads only choose putString or putInt by the value's type.
     */
    public static void put(String key, String value) {
        putString(key, value);
    }

    public static void put(String key, int value) {
        putInt(key, value);
    }
}
