/*
 * Initialises MainLiveDBHelper against the channel data the LiveServiceRule serves, then checks
 * that channel types and channels read back with every parsed field. After the helper is closed
 * and the rule's service stopped, a second init still succeeds and returns an equal channel list.
 * Init therefore falls back to what the previous load stored.
 */
package com.brivelia.live.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivelia.live.LiveServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainLiveDBHelperTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @Test
    public void theChannelListIsLoadedIntoSqliteAndReadBack() {
        MainLiveDBHelper helper = MainLiveDBHelper.getInstance(live.app);
        assertTrue(helper.init());

        ArrayList<ChannelType> types = helper.getChannelTypes();
        ChannelType news = types.get(0);
        assertEquals(new ChannelType("频道", 1, "新闻", "新"), news);
        assertEquals("新闻", news.name);
        // customVids come back in this order, 20002 before 20001, not sorted.
        assertEquals(Arrays.asList("20002", "20001"), news.customVids);
        assertEquals("体育", types.get(1).extra);

        ArrayList<LiveChannel> channels = helper.getLocalChannels();
        LiveChannel c = channels.get(0);
        assertEquals("20001", c.vid);
        assertEquals("c1", c.channelId);
        assertEquals("测试一台", c.name);
        assertEquals(7, c.mNum);
        assertEquals("网络", c.mGName);
        // its categories, then the letter type of its pinyin initial (as the 索引 list looks it up)
        assertEquals(Arrays.asList(news, types.get(1), new ChannelType("频道", "C", "C")), c.mTypes);
        // Sources are kept exactly as given, with any prefix before the colon and the label after
        // the dollar sign still in the string.
        assertArrayEquals(new String[]{"http://a/1", "soft:http://a/2$高清"}, c.sources);
        assertArrayEquals(new String[]{"http://a/ts"}, c.tsSources);
        assertEquals("广东", c.area);
        assertEquals("广东", c.areaInclude);
        assertEquals("深圳", c.areaExclude);
        assertEquals("{\"x\":1}", c.mShow);
        assertTrue(c.hasEpg && c.hasHuibo && c.isDtv && c.hidden);
        assertEquals(1, c.shopType);
        assertEquals("soft", c.playerSetting);

        LiveChannel plain = channels.get(1);
        // A channel without a number gets -1, and one without a group gets 频道 as its mGName.
        assertEquals(-1, plain.mNum);
        assertEquals("频道", plain.mGName);
        // Missing ts sources give an empty array rather than null, while a missing player setting
        // stays null.
        assertEquals(0, plain.tsSources.length);
        assertFalse(plain.hasEpg || plain.hidden);
        assertNull(plain.playerSetting);

        // with the service gone, the list of the last load is still there
        helper.close();
        live.service.stop();
        // With the service stopped, this init can only succeed from what the first init stored,
        // and the list must equal the one read earlier.
        assertTrue(helper.init());
        assertEquals(channels, helper.getLocalChannels());
        helper.close();
    }
}
