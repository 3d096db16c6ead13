/*
 * Writes play records, favourites, hidden types and per-type marks to a CustomChannelStore, closes
 * it, and reads them back through a new store on the same Application. The test shows that saving
 * a vid again updates its record instead of adding one, that a later false undoes an earlier true,
 * and that delete removes the channel's row.
 */
package com.brivelia.live.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomChannelStoreTest {

    /**
     * Turns a cursor into a map from the key column to the int value column, in cursor order. It
     * closes the cursor, so each query result can be read only once.
     */
    private static Map<String, Integer> rows(Cursor c, String key, String value) {
        Map<String, Integer> map = new LinkedHashMap<>();
        while (c.moveToNext()) {
            map.put(c.getString(c.getColumnIndex(key)), c.getInt(c.getColumnIndex(value)));
        }
        c.close();
        return map;
    }

    @Test
    public void recordsSurviveAReopen() {
        Application app = RuntimeEnvironment.getApplication();
        CustomChannelStore store = new CustomChannelStore(app);
        store.saveRecord("1", "甲", 0, 1000);
        store.saveRecord("2", "乙", 1, 2000);
        // favourites, hidden types and marks as the channel editor writes them
        store.setFavorite("1", "甲", true);
        store.setTypeHidden(5, true);
        store.setTypeHidden(6, true);
        store.setTypeHidden(6, false);
        store.setMarked(5, "2", true);
        store.setMarked(5, "1", true);
        store.setMarked(6, "3", true);
        store.setMarked(6, "3", false);
        store.close();

        store = new CustomChannelStore(app);
        // Saving vid 1 again with source 2 changes its source without adding a row; the last-play
        // query still lists vid 1 before vid 2.
        store.saveRecord("1", "甲", 2, 3000);
        Map<String, Integer> lastPlay = rows(store.queryLastPlayRecord(), "vid", "source");
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(lastPlay.keySet().toArray()));
        assertEquals(2, (int) lastPlay.get("1"));
        assertEquals(1, (int) rows(store.queryAll(), "vid", "favorite").get("1"));
        assertEquals(0, (int) rows(store.queryAll(), "vid", "favorite").get("2"));
        assertEquals(1, (int) rows(store.query(), "tid", "hide").get("5"));
        assertEquals(0, (int) rows(store.query(), "tid", "hide").get("6"));
        // Marks for a type come back in the order they were set, 2 before 1, not sorted.
        assertEquals(Arrays.asList("2", "1"), store.getChannelIds(5));
        assertEquals(0, store.getChannelIds(6).size());

        // Deleting 乙 leaves only vid 1 in queryAll.
        store.delete("2", "乙");
        assertEquals(1, rows(store.queryAll(), "vid", "favorite").size());
        store.close();
    }
}
