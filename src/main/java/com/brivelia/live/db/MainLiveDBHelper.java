/*
 * Keeps the live service's channel and category list in its own SQLite database and turns the rows
 * back into LiveChannel and ChannelType objects. One helper per application context opens the
 * database lazily. init replaces both tables inside one transaction, so a failed or unreadable
 * download leaves the previous list intact. getLocalChannels reads the categories first, links
 * each channel to them by id and adds a letter type from its pinyin. Every read and write goes
 * through synchronized methods of that one instance.
 */
package com.brivelia.live.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.net.HttpRequester;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The local channel database. {@link #init()} loads the channel and category list from the live
 * service ({@code /channels}) into SQLite; the getters read it back. When the service can't be
 * reached, the list of the last successful load is used.
 */
public class MainLiveDBHelper {
    private static final String TAG = "MainLiveDBHelper";
    private static final String DB_NAME = "live_channel.db";
    /** JSON keys of a channel in the service's answer, which are also the table's columns */
    private static final String[] CHANNEL_COLUMNS = {"id", "code", "num", "name", "py", "gname", "itemid",
            "urllist", "tslist", "area", "area_include", "area_exclude", "show", "epg", "huibo", "dtv",
            "shop", "hidden", "player"};
    /**
     * The category columns; vids is a comma list that becomes the type's customVids.
     */
    private static final String[] TYPE_COLUMNS = {"id", "name", "short_name", "gname", "vids"};

    private static MainLiveDBHelper sInstance;
    private final Context mContext;
    private SQLiteOpenHelper mHelper;

    private MainLiveDBHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /** One helper per application. */
    public static synchronized MainLiveDBHelper getInstance(Context context) {
        // A call with another application context replaces the kept helper.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new MainLiveDBHelper(context);
        }
        return sInstance;
    }

    private synchronized SQLiteDatabase getDb() {
        // The database is opened on first use; close sets mHelper back to null so the next call
        // reopens it.
        if (mHelper == null) {
            mHelper = new SQLiteOpenHelper(mContext, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(createTable("channel", CHANNEL_COLUMNS));
                    db.execSQL(createTable("type", TYPE_COLUMNS));
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return mHelper.getWritableDatabase();
    }

    private static String createTable(String table, String[] columns) {
        // Only sort is typed; the other columns take whatever type insertAll stores, e.g. "CREATE
        // TABLE type (sort INTEGER, id, name, short_name, gname, vids)".
        return "CREATE TABLE " + table + " (sort INTEGER, " + TextUtils.join(", ", columns) + ")";
    }

    /** Loads the list from the service; true when the database then holds channels. */
    public synchronized boolean init() {
        String json = HttpRequester.getInstance(mContext).doGet(ApiConfig.getInstance().getBaseUrl() + "/channels");
        SQLiteDatabase db = getDb();
        // An empty or null answer skips the load and the stored list is counted as it is.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject data = new JSONObject(json);
                JSONArray types = data.getJSONArray("type");
                JSONArray channels = data.getJSONArray("live");
                // Both arrays are read before the transaction, so a missing "type" or "live" key
                // fails before anything is deleted.
                db.beginTransaction();
                try {
                    db.delete("type", null, null);
                    db.delete("channel", null, null);
                    insertAll(db, "type", TYPE_COLUMNS, types);
                    insertAll(db, "channel", CHANNEL_COLUMNS, channels);
                    // If an insert throws, this line is skipped and endTransaction rolls back the
                    // deletes, keeping the old rows; the exception then reaches the catch below.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "bad channel list: " + e);
            }
        } else {
            LogUtil.i(TAG, "channel list not loaded, using the local one");
        }
        // Also true when the download failed but an earlier load left channels; false only when
        // the table is empty.
        return DatabaseUtils.queryNumEntries(db, "channel") > 0;
    }

    private static void insertAll(SQLiteDatabase db, String table, String[] columns, JSONArray rows) {
        // Each entry's array index goes into sort, so reading by sort gives the service's order; a
        // non-object entry is skipped and leaves a gap in the numbers.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("sort", i);
            for (String column : columns) {
                Object value = row.opt(column);
                // Booleans become 1 or 0 for flag(). Numbers are stored as long, so 2.7 becomes 2.
                // A missing key or JSON null leaves the column NULL, and anything else is stored
                // as its text.
                if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value != null && value != JSONObject.NULL) {
                    values.put(column, value.toString());
                }
            }
            db.insert(table, null, values);
        }
    }

    public synchronized ArrayList<ChannelType> getChannelTypes() {
        ArrayList<ChannelType> list = new ArrayList<>();
        Cursor c = getDb().query("type", null, null, null, null, null, "sort");
        try {
            while (c.moveToNext()) {
                String name = text(c, "name");
                String shortName = text(c, "short_name");
                // A type without gname falls under 频道, and a type without a short name uses its
                // name as extra.
                ChannelType type = new ChannelType(orDefault(text(c, "gname"), "频道"), c.getInt(c.getColumnIndex("id")),
                        name, TextUtils.isEmpty(shortName) ? name : shortName);
                String vids = text(c, "vids");
                if (!TextUtils.isEmpty(vids)) {
                    // customVids keeps the list's order, e.g. "v1,v2" gives [v1, v2].
                    type.customVids = new ArrayList<>(Arrays.asList(vids.split(",")));
                }
                list.add(type);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized ArrayList<LiveChannel> getLocalChannels() {
        // Categories are keyed by their id as text, to match the entries of a channel's itemid
        // list.
        HashMap<String, ChannelType> types = new HashMap<>();
        for (ChannelType type : getChannelTypes()) {
            types.put(String.valueOf(type.id), type);
        }
        ArrayList<LiveChannel> list = new ArrayList<>();
        Cursor c = getDb().query("channel", null, null, null, null, null, "sort");
        try {
            while (c.moveToNext()) {
                list.add(readChannel(c, types));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static LiveChannel readChannel(Cursor c, HashMap<String, ChannelType> types) {
        LiveChannel live = new LiveChannel();
        live.vid = text(c, "id");
        live.channelId = text(c, "code");
        live.name = text(c, "name");
        // A NULL num becomes -1, the unknown number.
        live.mNum = c.isNull(c.getColumnIndex("num")) ? -1 : c.getInt(c.getColumnIndex("num"));
        live.mGName = orDefault(text(c, "gname"), "频道");
        // itemid is a comma list of category ids; entries are trimmed, so "3, 7" finds types 3 and
        // 7, and ids with no category are dropped.
        for (String id : split(text(c, "itemid"), ",")) {
            ChannelType type = types.get(id.trim());
            if (type != null) {
                live.mTypes.add(type);
            }
        }
        // the letter type ("A"…"Z") of the name's pinyin initial, for the 索引 root
        String py = orDefault(text(c, "py"), live.name);
        // py falls back to the name, and only an initial A–Z after upper-casing gives a letter
        // type: "cctv" adds C, while a name starting with a digit or a Chinese character adds
        // none.
        if (!TextUtils.isEmpty(py)) {
            String letter = py.substring(0, 1).toUpperCase(Locale.US);
            if (letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z') {
                live.mTypes.add(new ChannelType("频道", letter, letter));
            }
        }
        // Live and time-shift URL lists are '#'-separated; an empty column gives an empty array,
        // not null.
        live.sources = split(text(c, "urllist"), "#");
        live.tsSources = split(text(c, "tslist"), "#");
        live.area = text(c, "area");
        live.areaInclude = text(c, "area_include");
        live.areaExclude = text(c, "area_exclude");
        live.mShow = text(c, "show");
        live.hasEpg = flag(c, "epg");
        live.hasHuibo = flag(c, "huibo");
        live.isDtv = flag(c, "dtv");
        live.hidden = flag(c, "hidden");
        live.shopType = c.getInt(c.getColumnIndex("shop"));
        String player = text(c, "player");
        // The player setting stays as its text, or null when empty.
        live.playerSetting = TextUtils.isEmpty(player) ? null : player;
        live.isCustom = false;
        live.isLocal = false;
        live.customUrl = null;
        return live;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    private static boolean flag(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column)) != 0;
    }

    private static String orDefault(String value, String def) {
        return TextUtils.isEmpty(value) ? def : value;
    }

    private static String[] split(String value, String separator) {
        return TextUtils.isEmpty(value) ? new String[0] : value.split(separator);
    }

    public synchronized void close() {
        if (mHelper != null) {
            mHelper.close();
            mHelper = null;
        }
    }
}
