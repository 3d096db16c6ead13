/*
 * Runs when a reservation's alarm broadcast arrives: it rebuilds the item from the intent's JSON
 * extra, removes it from the stored list and shows a long toast naming the programme. Any failure
 * while parsing or showing is caught and printed.
 */
package com.brivelia.live.reserve;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivelia.dev.common.util.LogUtil;
import com.xw.app.main.R;

import org.json.JSONObject;

/**
 * The reminder a reservation's alarm sends at the programme start: tells the viewer and drops
 * the reservation.
 */
public class ReserveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = intent.getStringExtra(ReserveItem.EXTRA_ITEM);
        LogUtil.i("ReserveReceiver", "remind " + json);
        if (json == null) {
            return;
        }
        try {
            ReserveItem item = ReserveItem.fromJson(new JSONObject(json));
            // Removal matches on id, start and channel, so it finds the stored copy even if the
            // title differs.
            ReserveManager.delete(context, item);
            com.brivelia.dev.common.widget.Toast.makeText(context,
                    context.getString(R.string.reserve_remind, ReserveManager.describe(item)), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
