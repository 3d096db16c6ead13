/*
 * Reads the UMENG_CHANNEL string from the app's manifest meta-data. It falls back to the given
 * default when that string is absent, is not a string, or the package can't be looked up.
 */
package com.brivelia.dev.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The market channel the app was built for (manifest meta-data UMENG_CHANNEL).
 */
public class ChannelHelper {

    public static String getChannel(Context context, String defValue) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null both for a missing key and for a non-string value, so
            // both cases fall through to defValue.
            if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return defValue;
    }
}
