/*
 * Keeps one process-wide cache of programmes per channel and per day. The cache is filled by tasks
 * from newRequestTask, which the caller must run; each task performs an HTTP get. A task fetches a
 * missing day, stores it and tells the latest handler. The getters only read the cache, so they
 * see nothing for a day until its task has finished. Every cache access locks mCache, and allOf
 * copies programmes out so lookups can iterate without the lock.
 */
package com.brivelia.live.epg;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.net.HttpRequester;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fetches a channel's programmes per day from the live service ({@code /epg?vid=…&date=yyyyMMdd},
 * answered with [{id, title, start "HH:mm", end "HH:mm", huibo}]) and keeps them. After a fetch
 * it sends message 32 to its handler: obj = the channel, arg1 = the day as yyyyMMdd.
 */
public class EpgManager {
    private static final String TAG = "EpgManager";
    public static final int UPDATE_EPG = 32;
    private static EpgManager sInstance;

    private final Context mContext;
    private Handler mHandler;
    /** vid → day (yyyyMMdd) → programmes in time order */
    private final Map<String, TreeMap<String, ArrayList<EpgProgram>>> mCache = new HashMap<>();

    private EpgManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /** One manager per application; the handler given last gets the messages (null keeps it). */
    public static synchronized EpgManager getInstance(Context context, Handler handler) {
        // A call with another application context replaces the manager and, with it, the cache.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new EpgManager(context);
        }
        if (handler != null) {
            sInstance.mHandler = handler;
        }
        return sInstance;
    }

    private static SimpleDateFormat dayFormat() {
        // A new format on every call, since SimpleDateFormat is not thread-safe and parsing
        // happens inside the tasks.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    }

    /** A task that fetches the day's programmes unless they are already kept. */
    public Runnable newRequestTask(final LiveChannel channel, final String day) {
        return new Runnable() {
            @Override
            public void run() {
                // Any kept list, an empty one included, counts as loaded, so a loaded day is not
                // fetched again; a failed fetch stores nothing and a later task tries again.
                if (channel == null || TextUtils.isEmpty(day) || getEpgsByDate(channel, day) != null) {
                    return;
                }
                ArrayList<EpgProgram> list = fetch(channel, day);
                if (list == null) {
                    return;
                }
                synchronized (mCache) {
                    TreeMap<String, ArrayList<EpgProgram>> days = mCache.get(channel.vid);
                    if (days == null) {
                        days = new TreeMap<>();
                        mCache.put(channel.vid, days);
                    }
                    days.put(day, list);
                }
                // The handler is read once, so the message goes to whichever handler was set last
                // before this point.
                Handler handler = mHandler;
                if (handler != null) {
                    // arg1 carries the day parsed as a number, so day must be all digits; obj is
                    // the channel itself.
                    handler.sendMessage(handler.obtainMessage(UPDATE_EPG, Integer.parseInt(day), 0, channel));
                }
            }
        };
    }

    private ArrayList<EpgProgram> fetch(LiveChannel channel, String day) {
        String url = ApiConfig.getInstance().getBaseUrl() + "/epg?vid=" + Uri.encode(channel.vid) + "&date=" + day;
        String json = HttpRequester.getInstance(mContext).doGet(url);
        if (json == null) {
            return null;
        }
        try {
            // dayStart is midnight of the day in the device's default time zone; each programme
            // time is a minute offset from it.
            long dayStart = dayFormat().parse(day).getTime();
            JSONArray array = new JSONArray(json);
            ArrayList<EpgProgram> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                EpgProgram program = new EpgProgram();
                // Missing fields come out as empty strings, so an empty huiboUrl means no
                // catch-up.
                program.id = obj.optString("id");
                program.title = obj.optString("title");
                // E.g. start "19:30" gives 1170 minutes, so startTime = dayStart + 70,200,000 ms.
                program.startTime = dayStart + minutes(obj.getString("start")) * 60000L;
                program.endTime = dayStart + minutes(obj.getString("end")) * 60000L;
                // An end at or before the start is taken as the next day: "23:30" to "00:30" ends
                // at dayStart + 24 h + 30 min, and equal times give a 24-hour programme.
                if (program.endTime <= program.startTime) {
                    // runs past midnight
                    program.endTime += 24 * 60 * 60000L;
                }
                program.huiboUrl = obj.optString("huibo");
                list.add(program);
            }
            return list;
        } catch (Exception e) {
            // Any malformed entry, such as a missing start or end or a bad time, drops the whole
            // day and returns null, so nothing is cached.
            LogUtil.e(TAG, "bad epg of " + channel.vid + " " + day + ": " + e);
            return null;
        }
    }

    private static int minutes(String hhmm) throws ParseException {
        String[] parts = hhmm.split(":");
        // Exactly one colon is required: "7:05" gives 425, while "19:30:00" throws and the day
        // fails.
        if (parts.length != 2) {
            throw new ParseException(hhmm, 0);
        }
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /** The day's programmes; null = not loaded yet, empty = loaded, none. */
    public ArrayList<EpgProgram> getEpgsByDate(LiveChannel channel, String day) {
        synchronized (mCache) {
            TreeMap<String, ArrayList<EpgProgram>> days = channel == null ? null : mCache.get(channel.vid);
            return days == null ? null : days.get(day);
        }
    }

    public EpgProgram getCurrentEpg(LiveChannel channel) {
        // Searches every kept day at the app's current time, unlike the overload below, which
        // looks in one day's list only.
        return getEpgByTime(TimeUtil.getCurrentTime(mContext), channel);
    }

    /** The programme of the given day's list on air at time ms. */
    public EpgProgram getCurrentEpg(LiveChannel channel, String day, long ms) {
        ArrayList<EpgProgram> list = getEpgsByDate(channel, day);
        if (list != null) {
            for (EpgProgram program : list) {
                if (program.getPlayState(ms) == 0) {
                    return program;
                }
            }
        }
        return null;
    }

    /** The programme after the one on air now (or the first one still to come). */
    public EpgProgram getNextEpg(LiveChannel channel) {
        long now = TimeUtil.getCurrentTime(mContext);
        EpgProgram current = getEpgByTime(now, channel);
        // With nothing on air, the search starts at now. The first kept programme starting at or
        // after that point wins, e.g. one starting exactly when the current one ends.
        long from = current == null ? now : current.endTime;
        for (EpgProgram program : allOf(channel)) {
            if (program.startTime >= from) {
                return program;
            }
        }
        return null;
    }

    /** The kept programme on air at time ms, from any day. */
    public EpgProgram getEpgByTime(long ms, LiveChannel channel) {
        // Days come in key order, which for yyyyMMdd is date order. So where a programme running
        // past midnight overlaps the next day's first, the earlier day's programme is returned.
        for (EpgProgram program : allOf(channel)) {
            if (program.getPlayState(ms) == 0) {
                return program;
            }
        }
        return null;
    }

    /**
     * Returns a copy, with days in order and each day's programmes in the order the service sent
     * them.
     */
    private ArrayList<EpgProgram> allOf(LiveChannel channel) {
        ArrayList<EpgProgram> all = new ArrayList<>();
        synchronized (mCache) {
            TreeMap<String, ArrayList<EpgProgram>> days = channel == null ? null : mCache.get(channel.vid);
            if (days != null) {
                for (ArrayList<EpgProgram> list : days.values()) {
                    all.addAll(list);
                }
            }
        }
        return all;
    }
}
