/*
 * Holds one reservation and owns its alarm: schedule stores it through ReserveManager and sets an
 * RTC_WAKEUP alarm whose broadcast goes to ReserveReceiver, and cancel removes both. The item
 * travels as JSON, both in the stored list and inside the alarm intent's extra, so toJson and
 * fromJson must stay in step with each other.
 */
package com.brivelia.live.reserve;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.brivelia.dev.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reservation of an upcoming programme: a reminder at its start.
 */
public class ReserveItem {
    /**
     * Action of the reminder broadcast; together with the data URI and the target class it decides
     * which pending intent cancel finds.
     */
    static final String ACTION_REMIND = "com.brivelia.live.reserve.REMIND";
    static final String EXTRA_ITEM = "reserve";

    final int id;
    /** programme start, epoch seconds */
    final long startSec;
    final String channelName;
    final String title;

    public ReserveItem(int id, long startSec, String channelName, String title) {
        this.id = id;
        this.startSec = startSec;
        this.channelName = channelName;
        this.title = title;
    }

    /**
     * Keeps the reservation and sets its reminder at the programme start.
     */
    public void schedule(Context context) {
        ReserveManager.save(context, this);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Seconds become milliseconds for the alarm clock, so a start of 3600 s fires at 3600000
        // ms.
        am.set(AlarmManager.RTC_WAKEUP, startSec * 1000, reminder(context));
        LogUtil.i("ReserveItem", "schedule " + toJson());
    }

    /**
     * Drops the reservation and its reminder.
     */
    public void cancel(Context context) {
        ReserveManager.delete(context, this);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = reminder(context);
        am.cancel(pi);
        pi.cancel();
    }

    /**
     * Every reservation uses request code 0, so the data URI, built from id and start, is what
     * keeps one reservation's pending intent apart from another's. FLAG_UPDATE_CURRENT replaces
     * the extra when the same one is rebuilt.
     */
    private PendingIntent reminder(Context context) {
        Intent intent = new Intent(ACTION_REMIND, Uri.parse("reserve://" + id + "/" + startSec),
                context, ReserveReceiver.class);
        intent.putExtra(EXTRA_ITEM, toJson().toString());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Identity is id, start and channel; the title is ignored, so a renamed programme still
     * matches.
     */
    boolean isSame(ReserveItem other) {
        return other != null && id == other.id && startSec == other.startSec
                && equalText(channelName, other.channelName);
    }

    private static boolean equalText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("start", startSec);
            json.put("channel", channelName);
            json.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Missing fields read back as 0 for id and start, and as null for channel and title.
     */
    static ReserveItem fromJson(JSONObject json) {
        return new ReserveItem(json.optInt("id"), json.optLong("start"),
                json.optString("channel", null), json.optString("title", null));
    }
}
