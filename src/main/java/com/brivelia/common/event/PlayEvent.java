/*
 * Enum of play-pipeline stages whose methods only log, using the constant's name as the log tag.
 */
package com.brivelia.common.event;

import com.brivelia.dev.common.util.LogUtil;

/**
 * Trace of the play pipeline: parsing the address, then playing the channel.
 */
public enum PlayEvent {
    PLAY_PARSE, PLAY_CHANNEL;

    public void logMessage(String message) {
        LogUtil.i(name(), message);
    }

    public void logStep(String step) {
        LogUtil.i(name(), "step: " + step);
    }
}
