package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.base.BaseActivity;
import com.xw.app.main.R;
import com.zxplayer.common.media.ZxVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;

/** Catch-up, the menu's player choices and the panel's rows, through VstLiveActivity over the sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PlaybackJobsTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule(new File("stubs/live-data"));

    private VstLiveActivity activity;
    private LiveControllerManager manager;

    private void start() throws Exception {
        activity = live.startLive();
        manager = activity.liveControllerManager;
        assertTrue(live.plays(activity, "10001", "cctv1.ts"));
    }

    private void press(int... keys) {
        for (int key : keys) {
            live.press(activity, key);
        }
    }

    /**
     * LEFT or RIGHT in the channel panel, which takes them 300 ms apart (by the wall clock) and not
     * while busy: a list's load waits 500 ms (on the app's clock) and ends with its next layouts.
     */
    private void side(int key) throws Exception {
        long since = System.currentTimeMillis();
        long app = SystemClock.uptimeMillis();
        assertTrue(advanceUntil(() -> System.currentTimeMillis() - since > 350 && SystemClock.uptimeMillis() - app >= 1000));
        press(key);
    }

    /** The text (view textId) of a list's focused row, null for none. */
    private String focused(int list, int textId) {
        View row = ((ViewGroup) activity.findViewById(list)).getFocusedChild();
        return row == null || !row.isFocused() ? null : text(row, textId);
    }

    private static String text(View row, int textId) {
        TextView view = (TextView) row.findViewById(textId);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The programme row whose title reads title, else null. */
    private View row(String title) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.programListView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(text(rows.getChildAt(i), R.id.epg_title))) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aPastProgrammeWithCatchUpPlaysItsSegmentsOneAfterTheOtherAndTheSeekBarSeeks() throws Exception {
        PreferenceUtil.putBoolean("show_live_channel_no", true);
        start();
        int hour = LocalTime.now().getHour();
        String onAir = hour < 6 ? "夜间节目" : hour < 12 ? "朝闻天下" : hour < 19 ? "午间新闻" : "晚间节目";
        // the channel row: number, name and the programme on air
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(advanceUntil(() -> focused(R.id.channelListView, R.id.channel_name) != null));
        View row = ((ViewGroup) activity.findViewById(R.id.channelListView)).getFocusedChild();
        assertEquals("1", text(row, R.id.channel_num));
        assertEquals("CCTV-1 综合", text(row, R.id.channel_name));
        assertEquals(onAir, text(row, R.id.channel_program));

        // RIGHT: today's programmes, on the one on air
        side(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(advanceUntil(() -> onAir.equals(focused(R.id.programListView, R.id.epg_title))));
        assertEquals("直播", text(row(onAir), R.id.epg_state));
        // RIGHT opens the dates, RIGHT goes in; UP to yesterday, whose programmes come, LEFT back to them
        side(KeyEvent.KEYCODE_DPAD_RIGHT);
        side(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(advanceUntil(() -> "今天".equals(focused(R.id.dateListView, R.id.date_text))));
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(advanceUntil(() -> row("新闻联播") != null));
        assertTrue(text(row("新闻联播"), R.id.epg_time).startsWith("19:00"));
        assertEquals("回看", text(row("新闻联播"), R.id.epg_state));
        assertEquals("", text(row("晚间电影"), R.id.epg_state));
        side(KeyEvent.KEYCODE_DPAD_LEFT);
        for (int i = 0; i < 5 && !"新闻联播".equals(focused(R.id.programListView, R.id.epg_title)); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }

        // OK plays its first segment; the programme is both segments long
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-1.ts?duration=900") == 1 && playing()));
        assertEquals(1800000, manager.getDuration());
        // at its end (900 s on the player's clock) the second plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-2.ts?duration=900") == 1 && playing()));

        // LEFT shows the seek bar, LEFT again seeks 20 s back: into the first segment again
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(manager.isShowing("seekController"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-1.ts?duration=900") == 2 && playing()));
        long position = manager.getPosition();
        assertTrue("at " + position, position > 870000 && position < 890000);

        // the voice commands: seek on 60 s (into the second segment), then to 100 s (the first)
        voice(BaseActivity.COMMAND_SEEK_FORWARD, "60000");
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-2.ts?duration=900") == 2 && playing()));
        voice(BaseActivity.COMMAND_SEEK_TO, "100000");
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-1.ts?duration=900") == 3 && playing()));
        assertTrue(manager.getPosition() < 110000);
    }

    private void voice(String command, String value) {
        activity.sendBroadcast(new Intent(BaseActivity.ACTION_VOICE_COMMAND)
                .putExtra(BaseActivity.EXTRA_COMMAND, command).putExtra(BaseActivity.EXTRA_VALUE, value));
    }

    /** The menu's row titled title, selected by DOWN. */
    private void menuRow(String title) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.menu_list);
        View entry = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            entry = title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.menu_item_title)).getText())
                    ? rows.getChildAt(i) : entry;
        }
        for (int i = 0; i < 10 && !entry.isSelected(); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertTrue(title, entry.isSelected());
    }

    @Test
    public void theMenusChoicesChangeWhatThePlayerGetsAndItsContactEntryOpensThePanel() throws Exception {
        start();
        press(KeyEvent.KEYCODE_5);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        // the rows step their choice by LEFT/RIGHT, and the menu stays up
        press(KeyEvent.KEYCODE_MENU);
        menuRow("直播源");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(live.plays(activity, "10002", "cctv5-2.ts"));
        menuRow("时移源");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/cctv5-shift.ts?starttime=") == 1 && playing()));
        assertFalse(manager.isLive());
        // 智能 (hard for the player) one LEFT to 软解: the channel plays again soft-decoded
        assertEquals(100, manager.getVideoPlayer().getDecodeType());
        menuRow("解码方式");
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(advanceUntil(() -> manager.getVideoPlayer().getDecodeType() == 101 && playing()));
        menuRow("画面比例");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Field scale = ZxVideoView.class.getDeclaredField("mScale");
        scale.setAccessible(true);
        assertEquals(1, scale.get(manager.getVideoPlayer()));

        menuRow(activity.getString(R.string.menu_contact));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(manager.isShowing("QQController"));
        assertFalse(manager.isShowing("MenuController"));
    }

    private boolean playing() {
        return manager.getVideoPlayer().getCurrentState() == 3;
    }
}
