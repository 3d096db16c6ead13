package com.brivelia.dev.common.util;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.time.TimeUtil;

/**
 * The clock of the live service.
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
