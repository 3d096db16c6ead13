package com.brivelia.live.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.brivelia.dev.common.base.ComponentContext;

/**
 * The app's Application: sets up the shared context and judges the device.
 */
public class BaseInitializer extends Application {
    /** False on a low-memory device, which gets the simple root list. */
    public static boolean isExcellentDevice = true;

    @Override
    public void onCreate() {
        super.onCreate();
        ComponentContext.setApplication(this);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        isExcellentDevice = !am.isLowRamDevice();
    }
}
