/*
 * Identifies a channel category by group, id and key. The label, short name and flags can change
 * without changing equality or the hash. Two types built the same way are equal, e.g. new
 * ChannelType("频道", "C", "C") twice, so a type rebuilt for each channel still matches in lists and
 * maps.
 */
package com.brivelia.live.db;

import java.util.ArrayList;

/**
 * A channel category. Two types are equal when group, id and key are equal, so a fresh copy of a
 * type finds the channels of the original; letter types ("A"…"Z") have id 0.
 */
public class ChannelType {
    /** the root: "频道", "索引", "网络"… */
    public String group;
    public int id;
    /** the stable key */
    public String key;
    /** the label shown; starts as the key */
    public String name;
    /** the short name ("收藏", "全部"…) */
    public String extra;
    public boolean hidden;
    public boolean mIsPc;
    public boolean mIsShow;
    /** vids listed first, in this order */
    public ArrayList<String> customVids;

    public ChannelType(String group, int id, String key, String extra) {
        this.group = group;
        this.id = id;
        this.key = key;
        this.name = key;
        this.extra = extra;
    }

    /**
     * Uses id 0, as MainLiveDBHelper does when it builds the letter types.
     */
    public ChannelType(String group, String key, String extra) {
        this(group, 0, key, extra);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChannelType)) {
            return false;
        }
        ChannelType t = (ChannelType) o;
        return id == t.id && same(group, t.group) && same(key, t.key);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, null counting as 0, so equal types
        // share a hash.
        return 31 * (31 * id + (group == null ? 0 : group.hashCode())) + (key == null ? 0 : key.hashCode());
    }

    @Override
    public String toString() {
        return group + "/" + name + "(" + id + ")";
    }
}
