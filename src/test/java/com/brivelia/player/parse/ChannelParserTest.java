package com.brivelia.player.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brivelia.live.LiveServiceRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelParserTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @Test
    public void aReachableSourceResolvesAndABrokenOneGivesEmpty() throws Exception {
        String good = live.service.getBaseUrl() + "/stream/good.ts";
        assertEquals(good, ChannelParser.parse("20001", "soft:" + good + "$高清"));
        assertEquals("", ChannelParser.parse("20001", live.service.getBaseUrl() + "/stream/missing.ts"));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", ChannelParser.parse("20001", "http://127.0.0.1:" + closedPort + "/stream/good.ts"));
    }

    private static List<String> sharedIds() throws Exception {
        JSONArray live = new JSONObject(ChannelParser.getShareChannelConfig()).getJSONArray("live");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < live.length(); i++) {
            ids.add(live.getJSONObject(i).getString("id") + live.getJSONObject(i).getString("name"));
        }
        return ids;
    }

    @Test
    public void shareCodesAreResolvedKeptAndAnnounced() throws Exception {
        final List<Intent> received = new ArrayList<>();
        live.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.brivelia.live.ACTION.CUSTOM.TVLIST"));

        assertEquals("", ChannelParser.parseShareCode("999"));
        ChannelParser.saveCustomChannels(ChannelParser.parseShareCode("4321"), true);
        ChannelParser.saveCustomChannels(ChannelParser.parseShareCode("5678"), true);
        assertEquals(Arrays.asList("a甲", "b乙二", "c丙"), sharedIds());
        ChannelParser.saveCustomChannels(ChannelParser.parseShareCode("4321"), false);
        assertEquals(Arrays.asList("a甲", "b乙"), sharedIds());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, received.size());
        assertTrue(received.get(0).getBooleanExtra("goFirst", false));
    }
}
