/*
 * A singleton that gives TimeUtil's service-adjusted time, using the context from
 * ComponentContext, so it follows whatever offset setServerTime last stored.
 */
package com.brivelia.dev.common.util;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.time.TimeUtil;

/**
 * The app's clock, in epoch ms (TimeUtil's now).
 */
public class TimeSync {
    private static final TimeSync INSTANCE = new TimeSync();

    public static TimeSync getInstance() {
        return INSTANCE;
    }

    public long getTime() {
        return TimeUtil.getCurrentTime(ComponentContext.getContext());
    }
}
