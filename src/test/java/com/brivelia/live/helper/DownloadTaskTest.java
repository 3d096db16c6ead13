/*
 * Serves a 50000-byte payload from a local HttpServer and runs DownloadTask on the test thread
 * against it. The first test checks that the file is saved in the download folder under the
 * package name with its dots turned to underscores, and that progress rises steadily to 100. It
 * also checks that onComplete fires and an install intent starts. A second run with the same md5
 * reuses the file without a request, while a run with a differing md5 fetches again, fails and
 * installs nothing. The second test cuts the response short and expects a failure with no install.
 */
package com.brivelia.live.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;

import com.brivelia.dev.common.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Filled from Random(1), so the payload and its md5 are the same on every run.
     */
    private final byte[] apk = new byte[50000];
    /**
     * Counts hits on /game.apk, which shows whether a run downloaded the file or reused the saved
     * one.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Application app;
    private String url;
    private String md5;
    private final AtomicInteger completed = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
        @Override
        public void onComplete() {
            completed.incrementAndGet();
        }

        @Override
        public void onFailed() {
            failed.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Random(1).nextBytes(apk);
        // %032x pads the digest to 32 lowercase hex digits; without the padding, a digest starting
        // with zero bytes would give a shorter string.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // Port 0 lets the system pick a free port, which is read back to build the url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(200, apk.length);
                OutputStream out = exchange.getResponseBody();
                out.write(apk);
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // FileProvider caches the files folder it first saw; each Robolectric test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** the progress DownloadTask reports, in order */
    static class RecordingBar extends ProgressBar {
        /**
         * Field initialisers run only after the super constructor returns, so values is still null
         * if ProgressBar's constructor calls setProgress; that is why the override checks for
         * null.
         */
        final List<Integer> values = new ArrayList<>();

        RecordingBar(Context context) {
            // The horizontal style makes the bar determinate, so getProgress reports the value
            // last set.
            super(context, null, android.R.attr.progressBarStyleHorizontal);
        }

        @Override
        public synchronized void setProgress(int progress) {
            super.setProgress(progress);
            if (values != null) {
                values.add(progress);
            }
        }
    }

    @Test
    public void theApkIsSavedWithProgressInstalledAndKeptWhileItsMd5Matches() throws Exception {
        RecordingBar bar = new RecordingBar(app);
        // run is called directly, so the whole download finishes on this thread before any
        // assertion.
        new DownloadTask(app, url, bar, "com.example.game", md5).setListener(listener).run();

        File saved = new File(Utils.getDownloadDir(app), "com_example_game.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // More than five reports show that progress is given during the transfer, not only at the
        // end.
        assertTrue(bar.values.size() > 5);
        for (int i = 1; i < bar.values.size(); i++) {
            assertTrue(bar.values.get(i) >= bar.values.get(i - 1));
        }
        assertEquals(100, bar.getProgress());
        assertEquals(1, completed.get());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The md5 matches the saved file, so no request is made, yet the install intent is started
        // again.
        new DownloadTask(app, url, (ProgressBar) null, "com.example.game", md5).run();
        assertEquals(1, requests.get());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // one whose md5 differs is fetched again, and not installed
        new DownloadTask(app, url, (ProgressBar) null, "com.example.game", "00000000000000000000000000000000")
                .setListener(listener).run();
        // The differing md5 makes the task fetch again. The fresh bytes still fail the check, so
        // onFailed fires and no install starts.
        assertEquals(2, requests.get());
        assertEquals(1, failed.get());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatBreaksOffIsReportedFailedAndNotInstalled() throws Exception {
        // Announces the full length but writes only 1000 bytes before closing, so the client sees
        // the stream end early.
        server.createContext("/broken.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk, 0, 1000);
            exchange.close();
        });
        new DownloadTask(app, url.replace("game", "broken"), (ProgressBar) null, "com.example.game", md5)
                .setListener(listener).run();
        // The counters start at zero here because JUnit creates a new test instance for each test.
        assertEquals(0, completed.get());
        assertEquals(1, failed.get());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
