/*
 * Hands work to one shared cached pool, which reuses idle threads and starts new ones as needed,
 * so tasks run concurrently in no fixed order.
 */
package com.brivelia.dev.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread.
 */
public class ThreadUtil {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
