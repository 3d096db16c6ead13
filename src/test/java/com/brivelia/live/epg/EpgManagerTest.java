/*
 * Requests today's programme guide for channel 20001 twice through EpgManager. The test checks
 * that only one /epg request reaches the rule's service and that the handler receives one message
 * carrying the channel and the date as an int. It then checks that the programmes are served from
 * the cache with absolute times.
 */
package com.brivelia.live.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EpgManagerTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @Test
    public void aDayIsFetchedOnceThenServedFromTheCache() throws Exception {
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        LiveChannel channel = new LiveChannel();
        channel.vid = "20001";
        // Days are keyed as yyyyMMdd in local time, so today's key both names the day and parses
        // to the int expected in arg1.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String today = format.format(new Date());
        EpgManager epg = EpgManager.getInstance(live.app, handler);
        // Nothing is cached before any request task has run.
        assertNull(epg.getEpgsByDate(channel, today));

        epg.newRequestTask(channel, today).run();
        // The second task finds the day already cached, and it neither requests nor posts again.
        epg.newRequestTask(channel, today).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, live.requestsFor("/epg"));
        assertEquals(1, messages.size());
        assertEquals(32, messages.get(0).what);
        assertEquals(channel, messages.get(0).obj);
        assertEquals(Integer.parseInt(today), messages.get(0).arg1);

        ArrayList<EpgProgram> programs = epg.getEpgsByDate(channel, today);
        long dayStart = format.parse(today).getTime();
        EpgProgram night = programs.get(1);
        // Times are offsets from local midnight. This programme runs from hour 20 to hour 26,
        // which is 02:00 the next day, so getEpgByTime at hour 25 still finds it.
        assertEquals(dayStart + 20 * 3600000L, night.startTime);
        assertEquals(dayStart + 26 * 3600000L, night.endTime);
        assertEquals(live.service.getBaseUrl() + "/huibo/n1", night.huiboUrl);
        assertEquals(night, epg.getEpgByTime(dayStart + 25 * 3600000L, channel));
        // A programme without a replay link gets an empty string, not null.
        assertEquals("", programs.get(0).huiboUrl);
    }
}
