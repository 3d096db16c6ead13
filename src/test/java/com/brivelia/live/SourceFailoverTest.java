/*
 * Runs VstLiveActivity on the rule's /brokendata data, where every source of the start channel and
 * the next channel's first source fail. It checks, from the service's request log, the order in
 * which stream paths were first opened, and that the last toast is the channel error text.
 */
package com.brivelia.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xw.app.main.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Broken sources, through VstLiveActivity: data brokendata, whose start channel has none that plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SourceFailoverTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule("/brokendata");

    @Test
    public void allSourcesBrokenMoveToTheNextChannelWhoseBrokenFirstSourceMovesToTheNext() throws Exception {
        VstLiveActivity activity = live.startLive();
        assertTrue(live.plays(activity, "10002", "ok.ts"));

        List<String> opened = new ArrayList<>();
        for (String request : live.service.getRequests()) {
            // Drops the 12-character "GET /stream/" prefix and keeps each path only at its first
            // request, so retries of one source count once.
            if (request.startsWith("GET /stream/") && !opened.contains(request.substring(12))) {
                opened.add(request.substring(12));
            }
        }
        assertEquals(List.of("gone1.ts", "gone2.ts", "gone3.ts", "ok.ts"), opened);
        assertEquals(activity.getString(R.string.live_channel_error), ShadowToast.getTextOfLatestToast());
    }
}
