/*
 * Checks how PopupAdInfo's JSON constructor maps the service fields: channelVid to channel, pkname
 * to packageName, apkurl to downloadUrl, and repeat from seconds to milliseconds. It also checks
 * what missing or empty fields become.
 */
package com.brivelia.advertisement.popupad.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupAdInfoTest {

    @Test
    public void theServiceJsonGivesKindDelayAndRepeat() throws Exception {
        PopupAdInfo shop = new PopupAdInfo(new JSONObject(
                "{\"id\":\"12\",\"type\":3,\"title\":\"好物直播\",\"channelVid\":\"10790\",\"delay\":30,\"repeat\":600}"));
        assertEquals(3, shop.type);
        assertEquals("10790", shop.channel);
        assertEquals(30, shop.delay);
        // A repeat of 600 seconds becomes 600 * 1000 = 600000 ms.
        assertEquals(600000L, shop.repeatInterval);
        assertNull(shop.packageName);

        PopupAdInfo download = new PopupAdInfo(new JSONObject(
                "{\"type\":2,\"pkname\":\"com.example.game\",\"apkurl\":\"http://127.0.0.1/game.apk\","
                        + "\"action\":\"\",\"extras\":null,\"score\":4.5}"));
        assertEquals(2, download.type);
        assertEquals("com.example.game", download.packageName);
        assertEquals("http://127.0.0.1/game.apk", download.downloadUrl);
        // An empty action string and a JSON null extras both come out as null, not as "" or
        // "null".
        assertNull(download.action);
        assertNull(download.extra);
        // When delay and repeat are absent, both default to 0.
        assertEquals(0, download.delay);
        assertEquals(0L, download.repeatInterval);
    }
}
