/*
 * Sends work to one handler on the main looper, and runs it at once when the caller is already on
 * the main thread.
 */
package com.brivelia.dev.common.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class HttpExecutor {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // This runs synchronously, so on the main thread the work is done before the call
            // returns.
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        // Only pending posts of this same Runnable instance are removed.
        MAIN.removeCallbacks(runnable);
    }
}
