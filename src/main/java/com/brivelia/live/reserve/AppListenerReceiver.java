/*
 * Logs each install or removal with the package name taken from the intent's data URI, and does
 * nothing more.
 */
package com.brivelia.live.reserve;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivelia.dev.common.util.LogUtil;

/**
 * Hears apps being installed or removed (PACKAGE_ADDED / PACKAGE_REMOVED, scheme "package"),
 * so that what the exit recommendations and popup ads show as installed can follow.
 */
public class AppListenerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a "package:" URI the scheme-specific part is the package name; an intent without
        // data logs null.
        String pkg = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        LogUtil.i("AppListenerReceiver", intent.getAction() + " " + pkg);
    }
}
