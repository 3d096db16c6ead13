/*
 * Holds one process-wide ExitHelper bound to the application context, made lazily on the first
 * getInstance; release drops it, so the next getInstance builds a new one.
 */
package com.brivelia.live.helper;

import android.content.Context;

/**
 * The exit flow's helper, one for the life of the live screen; VstLiveActivity.finish releases it.
 */
public class ExitHelper {
    private static ExitHelper sInstance;
    private Context context;

    private ExitHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ExitHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExitHelper(context);
        }
        return sInstance;
    }

    public void release() {
        synchronized (ExitHelper.class) {
            context = null;
            // A stale instance released after a newer one exists only clears its own context and
            // leaves the newer singleton in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
