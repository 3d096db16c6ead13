/*
 * Decides once per call whether the key guide applies, from the current UI mode and then the
 * touchscreen feature; it keeps no state.
 */
package com.brivelia.live.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/**
 * The one-time guide teaches the remote control's keys, so it applies to devices run by a remote:
 * TVs and boxes, or anything without a touchscreen.
 */
public class BootPageHelper {

    public static boolean shouldShow(Context context) {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A television UI mode answers true at once; a null UiModeManager falls through to the
        // touchscreen test, so a device without one still gets a result.
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }
}
