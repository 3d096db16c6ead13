package com.brivelia.live;

import android.app.Application;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.standin.LiveServiceStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Starts the live service stand-in on a free loopback port with the test data and points the app at it. */
public class LiveServiceRule extends ExternalResource {
    public Application app;
    public LiveServiceStandIn service;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        ComponentContext.setApplication(app);
        service = LiveServiceStandIn.start(new File(LiveServiceRule.class.getResource("/livedata").toURI()), 0);
        PreferenceUtil.putString(ApiConfig.KEY_BASE_URL, service.getBaseUrl());
    }

    @Override
    protected void after() {
        service.stop();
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
