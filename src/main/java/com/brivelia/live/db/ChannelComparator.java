/*
 * Orders channels by comparing their names with a Chinese-locale Collator, one per comparator
 * instance.
 */
package com.brivelia.live.db;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts the channels of a letter type by name; Chinese names in pinyin order.
 */
public class ChannelComparator implements Comparator<LiveChannel> {
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(LiveChannel a, LiveChannel b) {
        // A null name counts as the empty string, so nameless channels sort before named ones.
        return collator.compare(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
    }
}
