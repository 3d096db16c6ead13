/*
 * Fetches the catch-up description on the thread that runs it, then parses its segments into
 * parallel arrays of addresses and ms. The result is handed to the handler's thread, which alone
 * writes the shared map and sends the message. Every failure (no address, no answer, bad JSON, an
 * empty list) ends as a null info, so the receiver always gets exactly one MSG_SHOW_PLAYBACK per
 * run.
 */
package com.brivelia.live.playback.task;

import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.huibo.model.HuiboInfo;
import com.brivelia.net.HttpRequester;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves a programme's catch-up address (EpgProgram.huiboUrl, on the live service, answered
 * with {segments: [{url, duration (s)}]}) into a HuiboInfo. On the handler's thread it keeps the
 * info under the programme and sends MSG_SHOW_PLAYBACK with obj = the info, or null when the
 * address gives no playable segment. Run it on a worker thread.
 */
public class HuiboParseTask implements Runnable {

    private static final String TAG = "HuiboParseTask";

    public static final int MSG_SHOW_PLAYBACK = 23;

    private final EpgProgram mProgram;

    private final ArrayMap<EpgProgram, HuiboInfo> mHuiboMap;

    private final Handler mHandler;

    public HuiboParseTask(EpgProgram program, ArrayMap<EpgProgram, HuiboInfo> huiboMap, Handler handler) {
        mProgram = program;
        mHuiboMap = huiboMap;
        mHandler = handler;
    }

    @Override
    public void run() {
        final HuiboInfo info = parse(mProgram.huiboUrl);
        // The message is sent from inside the posted runnable, after the map put and on the same
        // thread, so the entry is already there when MSG_SHOW_PLAYBACK is handled.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    mHuiboMap.put(mProgram, info);
                }
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_PLAYBACK, info));
            }
        });
    }

    private static HuiboInfo parse(String huiboUrl) {
        if (TextUtils.isEmpty(huiboUrl)) {
            return null;
        }
        String json = HttpRequester.getInstance(ComponentContext.getContext()).doGet(huiboUrl);
        if (json == null) {
            LogUtil.e(TAG, "no answer from " + huiboUrl);
            return null;
        }
        try {
            JSONArray segments = new JSONObject(json).getJSONArray("segments");
            // An empty list gives null rather than a HuiboInfo, whose getPlayUrl would index an
            // empty array.
            if (segments.length() == 0) {
                return null;
            }
            String[] urls = new String[segments.length()];
            long[] durations = new long[segments.length()];
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.getJSONObject(i);
                urls[i] = segment.getString("url");
                // Seconds become whole ms, rounded: 12.3456 s gives 12345.6, then 12346 ms.
                durations[i] = Math.round(segment.getDouble("duration") * 1000);
            }
            return new HuiboInfo(urls, durations);
        } catch (Exception e) {
            LogUtil.e(TAG, "bad catch-up answer from " + huiboUrl + ": " + e);
            return null;
        }
    }
}
