package com.brivelia.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.standin.LiveServiceStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the live service stand-in on a free loopback port with the test data and points the app at it. */
public class LiveServiceRule extends ExternalResource {
    public Application app;
    public LiveServiceStandIn service;
    private final String data;

    public LiveServiceRule() {
        this("/livedata");
    }

    /** with the test data of another resource folder ("/…"), or of a folder of the checkout (stubs/live-data) */
    public LiveServiceRule(String data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        ComponentContext.setApplication(app);
        service = LiveServiceStandIn.start(data.startsWith("/")
                ? new File(LiveServiceRule.class.getResource(data).toURI()) : new File(data), 0);
        PreferenceUtil.putString(ApiConfig.KEY_BASE_URL, service.getBaseUrl());
    }

    @Override
    protected void after() {
        service.stop();
        try {
            // FileProvider caches the files folder it first saw; each Robolectric test has its own
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done is true or 10 s have passed; whether it came true. */
    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.call();
    }

    /** How many requests the service got for a path. */
    public int requestsFor(String path) {
        int n = 0;
        for (String request : service.getRequests()) {
            if (request.startsWith("GET " + path)) {
                n++;
            }
        }
        return n;
    }
}
