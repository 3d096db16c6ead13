/*
 * Keeps the user's per-channel and per-category choices in a SQLite database of three tables,
 * created once at version 1. The write methods change one row at a time. The read methods hand
 * back raw cursors that the caller must close, or, for marks, a ready list. A play and a favourite
 * share one record row per vid, so each write updates only its own columns and creates the row
 * when it is missing.
 */
package com.brivelia.live.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The user's own records in SQLite: per channel the last play (source and time) and the favourite
 * flag ({@code record}), hidden categories ({@code type_hide}) and the channels marked in a
 * category ({@code mark}).
 */
public class CustomChannelStore extends SQLiteOpenHelper {
    static final String DB_NAME = "custom_channel.db";

    public CustomChannelStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE record (vid TEXT PRIMARY KEY, name TEXT, source INTEGER DEFAULT 0,"
                + " time INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE type_hide (tid INTEGER PRIMARY KEY, hide INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE mark (tid INTEGER, vid TEXT, PRIMARY KEY (tid, vid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Played channels, newest first: vid, name, source, time. */
    public Cursor queryLastPlayRecord() {
        // Only rows with a time above 0 count as played; a row made by setFavorite keeps the
        // default time 0 and stays out.
        return getReadableDatabase().rawQuery(
                "SELECT vid, name, source, time FROM record WHERE time > 0 ORDER BY time DESC", null);
    }

    /** vid, favorite (0/1) of every channel with a record. */
    public Cursor queryAll() {
        return getReadableDatabase().rawQuery("SELECT vid, favorite FROM record", null);
    }

    /** tid, hide (0/1) of the categories. */
    public Cursor query() {
        return getReadableDatabase().rawQuery("SELECT tid, hide FROM type_hide", null);
    }

    /** The vids marked in a category, in the order they were marked. */
    public ArrayList<String> getChannelIds(int typeId) {
        ArrayList<String> vids = new ArrayList<>();
        // Ordering by rowid gives marking order, because setMarked deletes and re-inserts the row,
        // and the new row takes a rowid after the existing ones.
        Cursor c = getReadableDatabase().rawQuery("SELECT vid FROM mark WHERE tid = ? ORDER BY rowid",
                new String[]{String.valueOf(typeId)});
        try {
            while (c.moveToNext()) {
                vids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return vids;
    }

    /** Records a play; the channel's favourite flag stays. */
    public synchronized void saveRecord(String vid, String name, int sourceIndex, long timeMs) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("source", sourceIndex);
        values.put("time", timeMs);
        SQLiteDatabase db = getWritableDatabase();
        // The update comes first and touches only name, source and time, so favorite keeps its
        // value; when no row matched, the insert adds the vid and favorite takes its default 0.
        if (db.update("record", values, "vid = ?", new String[]{vid}) == 0) {
            values.put("vid", vid);
            db.insert("record", null, values);
        }
    }

    /** Marks a channel as favourite or not; its play record stays. */
    public synchronized void setFavorite(String vid, String name, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // Same update-or-insert; a row created here has time 0, so it does not count as played
        // until saveRecord runs.
        if (db.update("record", values, "vid = ?", new String[]{vid}) == 0) {
            values.put("vid", vid);
            values.put("name", name);
            db.insert("record", null, values);
        }
    }

    /** Hides a category or shows it again. */
    public void setTypeHidden(int typeId, boolean hidden) {
        ContentValues values = new ContentValues();
        values.put("tid", typeId);
        values.put("hide", hidden ? 1 : 0);
        // Replaces on the tid primary key, so each category holds one row with the latest flag.
        getWritableDatabase().insertWithOnConflict("type_hide", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Marks a channel in a category (it goes to the end of the marked ones) or drops the mark. */
    public void setMarked(int typeId, String vid, boolean marked) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(typeId), vid};
        // Deleting first means marking an already marked channel moves it to the end instead of
        // clashing with the (tid, vid) key.
        db.delete("mark", "tid = ? AND vid = ?", args);
        if (marked) {
            ContentValues values = new ContentValues();
            values.put("tid", typeId);
            values.put("vid", vid);
            db.insert("mark", null, values);
        }
    }

    /** Forgets the records of a (custom) channel. */
    public void delete(String vid, String name) {
        // Both vid and name must match; a row under the same vid with another name stays.
        getWritableDatabase().delete("record", "vid = ? AND name = ?", new String[]{vid, name});
    }
}
