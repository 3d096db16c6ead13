/*
 * Starts the so server against a LiveServiceRule backend under Robolectric and waits for its
 * completion callback, which must run on the main looper. The test then posts form-encoded tv
 * lists to the server's local port and checks the HTTP status, the PUSH.TVLIST broadcast and the
 * list SoManagerUtil keeps. tearDown calls SoManagerUtil.exit after every test.
 */
package com.brivelia.SoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brivelia.live.LiveServiceRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SoManagerUtilTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @After
    public void tearDown() {
        SoManagerUtil.exit();
    }

    private int upload(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SoManagerUtil.getVstPort() + "/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    @Test
    public void aListUploadedOnTheSoPortIsAnnouncedAndReturned() throws Exception {
        final AtomicBoolean onMain = new AtomicBoolean();
        final AtomicBoolean started = new AtomicBoolean();
        SoManagerUtil.startSoServer(live.app, new SoManagerUtil.OnCompleteListener() {
            @Override
            public void onComplete() {
                // Records whether the callback ran on the main thread; the assertion after the
                // wait requires it.
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
                started.set(true);
            }
        });
        // Posted main-thread callbacks run only when the test idles the main looper, so this loop
        // idles it every 20 ms and gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!started.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(started.get() && onMain.get());

        final AtomicInteger pushes = new AtomicInteger();
        live.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushes.incrementAndGet();
            }
        }, new IntentFilter("com.brivelia.live.ACTION.PUSH.TVLIST"));

        // A value that is not JSON is refused with 400 and must not broadcast; the count of
        // exactly 1 below depends on this.
        assertEquals(400, upload("tvlist=" + URLEncoder.encode("[not a list", "UTF-8")));
        String list = "{\"type\":[{\"id\":\"1\",\"name\":\"默认分类\"}],\"live\":[{\"id\":\"p1\",\"name\":\"电脑频道\","
                + "\"urllist\":\"http://x/p1\",\"itemid\":\"1\"}]}";
        assertEquals(200, upload("tvlist=" + URLEncoder.encode(list, "UTF-8")));
        // The broadcast is delivered on the main looper, so the looper is idled before the
        // receiver count is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pushes.get());
        JSONObject kept = new JSONObject(SoManagerUtil.getLivePcCustom());
        assertEquals("电脑频道", kept.getJSONArray("live").getJSONObject(0).getString("name"));
        assertEquals(1, kept.getInt("tvnum"));
    }
}
