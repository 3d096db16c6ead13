/*
 * Every operation reads the whole list from preferences, changes it in memory and writes it back,
 * so nothing is cached and each call sees the last commit. Identity comes from ReserveItem.isSame.
 * save also prunes reservations whose start has passed, while delete only removes matches.
 * showReserveDialog only collects the choice and hands it to the callback; the dialog itself
 * neither schedules nor cancels anything.
 */
package com.brivelia.live.reserve;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.xw.app.main.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The reservations of upcoming programmes, kept as a JSON list in their own preferences file
 * (reminders also fire when the app is not running), and the dialog that makes or drops one.
 */
public class ReserveManager {
    private static final String PREFS = "live_reserve";
    private static final String KEY_ITEMS = "items";

    public static boolean isReserved(Context context, ReserveItem item) {
        for (ReserveItem reserved : load(context)) {
            if (reserved.isSame(item)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the programme with this reservation id and start (epoch s) is reserved, on any channel. */
    public static boolean isReserved(Context context, int id, long startSec) {
        for (ReserveItem reserved : load(context)) {
            if (reserved.id == id && reserved.startSec == startSec) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return another reservation starting in the same minute, null when there is none
     */
    public static ReserveItem findConflict(Context context, ReserveItem item) {
        for (ReserveItem reserved : load(context)) {
            // Minutes are compared by integer division, so 3600 s and 3659 s conflict, while 3599
            // s and 3600 s, one second apart, fall in different minutes and do not. The item
            // itself is skipped, and only the first other match is returned.
            if (!reserved.isSame(item) && reserved.startSec / 60 == item.startSec / 60) {
                return reserved;
            }
        }
        return null;
    }

    public static void delete(Context context, ReserveItem item) {
        List<ReserveItem> items = load(context);
        // Walking backwards keeps a removal from shifting an unvisited index, and every duplicate
        // is dropped, not only the first.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isSame(item)) {
                items.remove(i);
            }
        }
        store(context, items);
    }

    static void save(Context context, ReserveItem item) {
        List<ReserveItem> items = load(context);
        long nowSec = System.currentTimeMillis() / 1000;
        for (int i = items.size() - 1; i >= 0; i--) {
            // Drops an older copy of the same reservation, so rescheduling does not duplicate it,
            // and drops any reservation whose start is already past.
            if (items.get(i).isSame(item) || items.get(i).startSec < nowSec) {
                items.remove(i);
            }
        }
        items.add(item);
        store(context, items);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<ReserveItem> load(Context context) {
        List<ReserveItem> items = new ArrayList<>();
        try {
            // An absent key reads as an empty list. A parse failure keeps the items read before it
            // and drops the rest, so corrupt data yields a short list rather than an exception.
            JSONArray array = new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(ReserveItem.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    private static void store(Context context, List<ReserveItem> items) {
        JSONArray array = new JSONArray();
        for (ReserveItem item : items) {
            array.put(item.toJson());
        }
        // commit writes synchronously, so a load right after, for example in ReserveReceiver, sees
        // the new list.
        prefs(context).edit().putString(KEY_ITEMS, array.toString()).commit();
    }

    /**
     * Asks whether to reserve the programme (replacing the conflicting reservation, if any) or,
     * when it is reserved already, whether to cancel it.
     */
    public static void showReserveDialog(Context context, final boolean reserved, final ReserveItem item,
                                         final ReserveItem conflict, final ReserveCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reserve);
        TextView message = (TextView) dialog.findViewById(R.id.reserve_message);
        Button confirm = (Button) dialog.findViewById(R.id.reserve_confirm);
        Button back = (Button) dialog.findViewById(R.id.reserve_back);

        String when = describe(item);
        // There are three modes: an existing reservation offers cancel, a clash offers to replace
        // the other reservation, and otherwise a plain reservation is offered.
        if (reserved) {
            message.setText(context.getString(R.string.reserve_msg_reserved, when));
            confirm.setText(R.string.reserve_cancel);
        } else if (conflict != null) {
            message.setText(context.getString(R.string.reserve_msg_conflict, describe(conflict), when));
            confirm.setText(R.string.reserve_replace);
        } else {
            message.setText(context.getString(R.string.reserve_msg_new, when));
            confirm.setText(R.string.reserve_ok);
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    if (reserved) {
                        callback.onCancel(item);
                    } else {
                        callback.onReserve(item, conflict);
                    }
                }
                // Dismissing here also fires the dismiss listener, so onDismiss follows onCancel
                // or onReserve on every confirm.
                dialog.dismiss();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        dialog.show();
        // Focus is given after show so that the first key press lands on the confirm button.
        confirm.requestFocus();
    }

    /** "MM-dd HH:mm channel《title》" */
    static String describe(ReserveItem item) {
        // A new formatter is made on each call. The time uses the default time zone and locale,
        // and seconds are turned into milliseconds first.
        String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(item.startSec * 1000));
        return time + " " + (item.channelName == null ? "" : item.channelName) + "《" + (item.title == null ? "" : item.title) + "》";
    }
}
