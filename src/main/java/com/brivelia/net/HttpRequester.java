/*
 * Wraps one shared OkHttp client (10 s connect, 15 s read timeouts) in a lazily created singleton.
 * Every request goes through execute, which also feeds the response's Date header into TimeUtil,
 * even when the status is an error. doGet reads the whole body into a string and turns every
 * failure into null. getResponseBody hands the still-open body to the caller for streaming.
 * encodeParams is a static helper that does not touch the client.
 */
package com.brivelia.net;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.brivelia.dev.common.time.TimeUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP requests; call it off the main thread.
 */
public class HttpRequester {
    private static HttpRequester sInstance;
    private final OkHttpClient mClient;

    private HttpRequester() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * synchronized, so two threads asking for the first time cannot build two clients.
     */
    public static synchronized HttpRequester getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpRequester();
        }
        return sInstance;
    }

    public String doGet(String url) {
        return doGet(url, null);
    }

    /** The body of a 2xx answer, null on any failure. */
    public String doGet(String url, Map<String, String> headers) {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            // try-with-resources closes the response once the body is read. body().string() holds
            // the whole body in memory.
            try (Response response = execute(builder.build())) {
                return response.isSuccessful() && response.body() != null ? response.body().string() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String request(String url) {
        return doGet(url);
    }

    /** The body to stream from, null unless the answer is 2xx. */
    public ResponseBody getResponseBody(String url) throws IOException {
        Response response = execute(new Request.Builder().url(url).build());
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }
        // The response stays open here. The caller owns the returned body and must close it, which
        // also releases the response.
        return response.body();
    }

    /** The answer; its Date sets the app's clock (TimeUtil) to the service's. */
    private Response execute(Request request) throws IOException {
        Response response = mClient.newCall(request).execute();
        // getDate gives null when the header is missing or cannot be parsed, and the clock is then
        // left unchanged.
        Date date = response.headers().getDate("Date");
        if (date != null) {
            TimeUtil.setServerTime(date.getTime());
        }
        return response;
    }

    /** Event parameters as umeng takes them: no null values. */
    public static ArrayMap<String, String> encodeParams(ArrayMap<String, String> params) {
        ArrayMap<String, String> result = new ArrayMap<>();
        for (int i = 0; i < params.size(); i++) {
            String value = params.valueAt(i);
            // Null values become empty strings. The keys are kept, and the input map is left
            // unchanged.
            result.put(params.keyAt(i), value == null ? "" : value);
        }
        return result;
    }
}
