/*
 * Holds everything known about one channel in public fields that the loaders fill and the screens
 * change. Identity rests on vid alone. A channel rebuilt from another list therefore equals the
 * loaded one and is found by contains, indexOf or as a map key, whatever its other fields hold.
 */
package com.brivelia.live.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One live channel, as MainLiveDBHelper loads it or as the PC, share-code and local lists build it.
 * Two channels are the same channel when their vid is the same.
 */
public class LiveChannel {
    public String vid;
    /** the channel code (logs only) */
    public String channelId;
    public String name;
    /** channel number; -1 unknown, 8000 and up for share-code channels */
    public int mNum = -1;
    /** "频道", "网络" or "WiFi传源" */
    public String mGName;
    /**
     * Starts empty so loaders can add to it directly; MainLiveDBHelper adds the listed categories
     * first, then the letter type.
     */
    public List<ChannelType> mTypes = new ArrayList<>();
    /** live URLs: "url", "url$quality" or "soft:url" */
    public String[] sources;
    public int sourceIndex;
    /** time-shift URLs */
    public String[] tsSources;
    public int tsIndex;
    public boolean mIsFavorite;
    public boolean hidden;
    public boolean mIsShare;
    public boolean mIsPc;
    /** the URL chosen for play */
    public String playUrl;
    public boolean hasHuibo;
    public boolean hasEpg;
    public boolean isDtv;
    /** marked in the current type's list */
    public boolean checked;
    /** province for the 省内 type */
    public String area;
    /** comma lists of areas; "0" or empty = none */
    public String areaInclude;
    public String areaExclude;
    /** JSON "show" */
    public String mShow;
    public boolean mNotInAll;
    /** 1 = shopping channel */
    public int shopType;
    public Object playerSetting;
    public boolean isCustom;
    public boolean isLocal;
    public String customUrl;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LiveChannel)) {
            return false;
        }
        String other = ((LiveChannel) o).vid;
        return vid == null ? other == null : vid.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes vid alone, 0 when null, matching equals.
        return vid == null ? 0 : vid.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + vid + ")";
    }
}
