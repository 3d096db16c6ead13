/*
 * formatDuration drops leftover milliseconds, so 5 min 7.999 s shows as 05:07, and it adds an
 * hours field only from one hour up.
 */
package com.brivelia.live.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LiveUtilTest {

    @Test
    public void formatDurationShowsHoursOnlyFromAnHour() {
        assertEquals("05:07", LiveUtil.formatDuration((5 * 60 + 7) * 1000L + 999));
        assertEquals("01:02:03", LiveUtil.formatDuration((3600 + 2 * 60 + 3) * 1000L));
    }
}
