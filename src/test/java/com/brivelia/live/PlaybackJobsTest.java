/*
 * Drives VstLiveActivity under Robolectric, through LiveServiceRule, to check several playback
 * paths. These are catch-up of a past programme across its segments with seeks by key and by voice
 * broadcast, the menu's source, decode and scale choices, reserving an upcoming programme and its
 * alarm, and switching source after a stall. data() runs while the rule field is initialised,
 * before any test method. It copies the sample data, turns on programmes for channel 10002 and
 * writes a schedule whose second entry starts at the minute kept in the static football field. The
 * reservation test later compares the scheduled alarm with that field. Every test first calls
 * start(), and all waiting goes through advanceUntil.
 */
package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;
import static com.brivelia.live.LiveServiceRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.base.BaseActivity;
import com.xw.app.main.R;
import com.zxplayer.common.media.ZxVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Catch-up, the menu's player choices and the panel's rows, through VstLiveActivity over the sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PlaybackJobsTest {
    /**
     * The rule's initialiser calls data(), and JUnit builds a new instance for each test. So every
     * test gets a fresh copy of the data and a fresh value of football.
     */
    @Rule
    public LiveServiceRule live = new LiveServiceRule(data());

    /**
     * The sample data, where CCTV-5 has programmes: today 体育新闻 until two minutes on and 足球之夜
     * after it (a start shortly before midnight waits for the next day).
     */
    private static File data() {
        try {
            // Sleeps in one-second steps while the clock is past 23:56, so that football (now plus
            // two minutes) stays on the same day and before the 23:59 end. At 23:56:30, for
            // example, it waits until midnight; at 14:00 it goes straight on.
            while (LocalTime.now().isAfter(LocalTime.of(23, 56))) {
                Thread.sleep(1000);
            }
            // Seconds and nanos are zeroed so that football is exactly the minute written as
            // "HH:mm". At 14:03:27 it becomes 14:05:00, and the alarm check compares this value to
            // the millisecond.
            football = LocalDateTime.now().plusMinutes(2).withSecond(0).withNano(0);
            String next = football.format(DateTimeFormatter.ofPattern("HH:mm"));
            Path to = LiveServiceRule.sampleCopy();
            Path channels = to.resolve("channels.json");
            // The replace matches the exact text "id": "10002", with one space. If the sample
            // spelled it any other way, the file would be written back unchanged.
            Files.write(channels, new String(Files.readAllBytes(channels), StandardCharsets.UTF_8)
                    .replace("\"id\": \"10002\",", "\"id\": \"10002\", \"epg\": true,").getBytes(StandardCharsets.UTF_8));
            Files.createDirectories(to.resolve("epg/10002"));
            // The first programme runs from 00:00 to next, so it is on air now; the second runs
            // from next to 23:59, so it is upcoming. The list holds only these two.
            Files.write(to.resolve("epg/10002/0.json"), ("[{\"id\": \"2001\", \"title\": \"体育新闻\", \"start\": \"00:00\", "
                    + "\"end\": \"" + next + "\"}, {\"id\": \"2002\", \"title\": \"足球之夜\", \"start\": \"" + next
                    + "\", \"end\": \"23:59\"}]").getBytes(StandardCharsets.UTF_8));
            return to.toFile();
        } catch (IOException | InterruptedException e) {
            // Wraps the checked exceptions because data() is called from a field initialiser.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Written by data() for each test instance and read by the reservation test to work out the
     * expected alarm time.
     */
    private static LocalDateTime football;
    private VstLiveActivity activity;
    private LiveControllerManager manager;

    /**
     * Every test depends on this: the activity is up, manager is cached, and channel 10001 plays
     * from cctv1.ts.
     */
    private void start() throws Exception {
        activity = live.startLive();
        manager = activity.liveControllerManager;
        assertTrue(live.plays(activity, "10001", "cctv1.ts"));
    }

    /**
     * Each key is a separate live.press, so a digit sequence arrives as separate presses in order.
     */
    private void press(int... keys) {
        for (int key : keys) {
            live.press(activity, key);
        }
    }

    /**
     * LEFT and RIGHT inside the channel panel go through live.side rather than press.
     */
    private void side(int key) throws Exception {
        live.side(activity, key);
    }

    private String focused(int list, int textId) {
        return LiveServiceRule.focused(activity, list, textId);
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
        // Set before start() so that the channel row checked below carries its number.
        PreferenceUtil.putBoolean("show_live_channel_no", true);
        start();
        int hour = LocalTime.now().getHour();
        // Picks the title expected on air by the hour band: before 6, before 12, before 19, or
        // later. At 14 o'clock, for example, it expects 午间新闻. The bands must match the sample
        // schedule for channel 10001.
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
        // Up to five DOWN presses, stopping once 新闻联播 has the focus. The loop does not assert; a
        // miss shows up as the request wait below failing.
        for (int i = 0; i < 5 && !"新闻联播".equals(focused(R.id.programListView, R.id.epg_title)); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }

        // OK plays its first segment; the programme is both segments long
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The first segment's path carries duration=900. The manager then reports 1800000 ms,
        // which is two segments of 900 s each.
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-1.ts?duration=900") == 1 && playing()));
        assertEquals(1800000, manager.getDuration());
        // at its end (900 s on the player's clock) the second plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-2.ts?duration=900") == 1 && playing()));

        // LEFT shows the seek bar, LEFT again seeks 20 s back: into the first segment again
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(manager.isShowing("seekController"));
        // From the start of the second segment at 900000 ms, a 20 s step back gives 880000 ms, in
        // the first segment. That is why news-1 is requested a second time and the position must
        // fall between 870000 and 890000.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-1.ts?duration=900") == 2 && playing()));
        long position = manager.getPosition();
        assertTrue("at " + position, position > 870000 && position < 890000);

        // the voice commands: seek on 60 s (into the second segment), then to 100 s (the first)
        voice(BaseActivity.COMMAND_SEEK_FORWARD, "60000");
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-2.ts?duration=900") == 2 && playing()));
        // SEEK_TO 100000 ms lands inside the first segment, giving news-1's third request and a
        // position below 110000.
        voice(BaseActivity.COMMAND_SEEK_TO, "100000");
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/news-1.ts?duration=900") == 3 && playing()));
        assertTrue(manager.getPosition() < 110000);
        // pause pauses it on the seek bar
        voice(BaseActivity.COMMAND_PAUSE, null);
        assertTrue(manager.isShowing("seekController"));
        // Waits for player state 4, which is distinct from the 3 that playing() tests.
        assertTrue(advanceUntil(() -> manager.getVideoPlayer().getCurrentState() == 4));
    }

    /**
     * Sends the voice-command action with the command and value as extras; value is null for
     * pause.
     */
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
        // The digit 5 tunes channel 10002, whose first source is cctv5.ts.
        press(KeyEvent.KEYCODE_5);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        // the rows step their choice by LEFT/RIGHT, and the menu stays up
        press(KeyEvent.KEYCODE_MENU);
        menuRow("直播源");
        // RIGHT on 直播源 steps to the channel's next source, cctv5-2.ts.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(live.plays(activity, "10002", "cctv5-2.ts"));
        menuRow("时移源");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // RIGHT on 时移源 plays the shift path with a starttime parameter, so the manager stops
        // reporting live.
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/cctv5-shift.ts?starttime=") == 1 && playing()));
        assertFalse(manager.isLive());
        // 智能 (hard for the player) one LEFT to 软解: the channel plays again soft-decoded
        assertEquals(100, manager.getVideoPlayer().getDecodeType());
        menuRow("解码方式");
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(advanceUntil(() -> manager.getVideoPlayer().getDecodeType() == 101 && playing()));
        menuRow("画面比例");
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Reads the private mScale field of ZxVideoView by reflection; one RIGHT on 画面比例 must set
        // it to 1.
        Field scale = ZxVideoView.class.getDeclaredField("mScale");
        scale.setAccessible(true);
        assertEquals(1, scale.get(manager.getVideoPlayer()));

        menuRow(activity.getString(R.string.menu_contact));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on the contact row swaps the menu for another controller; both checks are needed
        // because the menu must close as well.
        assertTrue(manager.isShowing("QQController"));
        assertFalse(manager.isShowing("MenuController"));
    }

    @Test
    public void okOnAnUpcomingProgrammeReservesItAndItsStartRemindsTheViewer() throws Exception {
        start();
        press(KeyEvent.KEYCODE_5);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        // the list, RIGHT to today's programmes, DOWN to the upcoming one, OK: the reservation dialog
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(advanceUntil(() -> focused(R.id.channelListView, R.id.channel_name) != null));
        side(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(advanceUntil(() -> "体育新闻".equals(focused(R.id.programListView, R.id.epg_title))));
        // One DOWN reaches 足球之夜 because data() wrote only two programmes.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("足球之夜", focused(R.id.programListView, R.id.epg_title));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // getLatestDialog returns the last dialog shown, here the reservation dialog that OK
        // opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button confirm = (Button) dialog.findViewById(R.id.reserve_confirm);
        assertEquals(activity.getString(R.string.reserve_ok), confirm.getText().toString());

        // 预约: its start is scheduled and the row shows it reserved
        confirm.performClick();
        // Runs the posted work so that the alarm is set and the row's tag is redrawn before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expected trigger is football in the system zone as epoch milliseconds. It matches
        // only because data() truncated football to the whole minute it wrote.
        assertEquals(football.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.getTriggerAtMs());
        ImageView tag = (ImageView) row("足球之夜").findViewById(R.id.programTag);
        // getCreatedFromResId shows which drawable resource the tag's image came from.
        assertEquals(R.drawable.ic_live_yiyuyue, shadowOf(tag.getDrawable()).getCreatedFromResId());
        // OK again, once the list is back on it, offers to cancel it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(advanceUntil(() -> "足球之夜".equals(focused(R.id.programListView, R.id.epg_title))));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(activity.getString(R.string.reserve_cancel),
                ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.reserve_confirm)).getText().toString());
        // Dismissing the dialog without clicking leaves the reservation, and so the alarm, in
        // place for the step below.
        ShadowDialog.getLatestDialog().dismiss();

        // at its start the viewer is reminded
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("CCTV-5 体育《足球之夜》"));
    }

    @Test
    public void aStallPastTheTimeoutPlaysTheChannelsOtherSourceOnce() throws Exception {
        start();
        press(KeyEvent.KEYCODE_5);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        // the player reports a stall, its end and a new stall: one watch of 15 s counts it
        manager.onInfo(manager.getVideoPlayer(), 701, 0, null);
        manager.onInfo(manager.getVideoPlayer(), 702, 0, null);
        manager.onInfo(manager.getVideoPlayer(), 701, 0, null);
        long stalled = System.currentTimeMillis();
        // Waits on the real clock for up to 11 s, or until the second source is requested. The
        // result is ignored because it is expected to end on the clock, and the assertion after it
        // proves no switch happened within that window.
        advanceUntil(() -> System.currentTimeMillis() - stalled > 11000 || live.requestsFor("/stream/cctv5-2.ts") > 0);
        assertEquals(0, live.requestsFor("/stream/cctv5-2.ts"));
        // then CCTV-5's second source plays
        assertTrue(live.plays(activity, "10002", "cctv5-2.ts"));
    }

    /**
     * Treats player state 3 as playing; the tests pair it with request counts.
     */
    private boolean playing() {
        return manager.getVideoPlayer().getCurrentState() == 3;
    }
}
