/*
 * Single-constant enum that logs an initialisation's start, its steps and its end, with the
 * milliseconds elapsed since start().
 */
package com.brivelia.common.status;

import com.brivelia.dev.common.util.LogUtil;

/**
 * Trace of an initialisation: started, its steps, then success or failure.
 */
public enum InitStatusHolder {
    INIT_CHANNEL;

    /**
     * This value is shared by every user of INIT_CHANNEL: start() must come first, and a second
     * start() resets the base for later steps.
     */
    private long mStartTime;

    public void start() {
        mStartTime = System.currentTimeMillis();
        LogUtil.i(name(), "start");
    }

    public void progress(String step) {
        LogUtil.i(name(), step + " (" + (System.currentTimeMillis() - mStartTime) + " ms)");
    }

    public void success() {
        LogUtil.i(name(), "success (" + (System.currentTimeMillis() - mStartTime) + " ms)");
    }

    public void fail(String reason) {
        LogUtil.e(name(), "fail: " + reason);
    }
}
