/*
 * Drives VstLiveActivity under Robolectric over stubs/live-data through LiveServiceRule. It checks
 * choosing channels from the list, restoring the last channel and category on restart, the clock
 * offset, the menu and its settings and about pages, the index categories and time shift.
 * openList, down and choose replay remote presses through the panel: OK, LEFT to the categories,
 * DOWN to a category, a timed RIGHT into its channels, DOWN to a channel, OK. choose depends on
 * the timing noted inside it, and every test first calls start().
 */
package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.live.adapter.LiveListAdapter;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.LiveChannel;
import com.xw.app.main.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** The live screen's jobs, through VstLiveActivity over the sample data of the live service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class VstLiveActivityTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule(new File("stubs/live-data"));

    private VstLiveActivity activity;
    private LiveControllerManager manager;

    /** Starts the app; it plays the start channel CCTV-1 from its second source. */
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

    /** The shown row of a list whose text view textId reads text, else null. */
    private View row(int list, int textId, String text) {
        ViewGroup rows = (ViewGroup) activity.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView view = (TextView) rows.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** The item a list of the channel panel has selected. */
    private Object selected(int list) {
        // Goes by the adapter's selected position, not by which row has the focus.
        LiveListAdapter<?> adapter = (LiveListAdapter<?>) ((RecyclerView) activity.findViewById(list)).getAdapter();
        return adapter.getItem(adapter.getSelectedPosition());
    }

    private String focused(int list, int textId) {
        return LiveServiceRule.focused(activity, list, textId);
    }

    /** OK opens the channel list; it takes keys once a channel row has the focus. */
    private void openList() throws Exception {
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(advanceUntil(() -> focused(R.id.channelListView, R.id.channel_name) != null));
    }

    /** Down a list of the open channel panel to the row that reads text. */
    private void down(int list, int textId, String text) throws Exception {
        // At most ten DOWN presses, so a target more than ten rows below the focus fails the
        // assertion.
        for (int i = 0; i < 10 && !text.equals(focused(list, textId)); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(text, focused(list, textId));
    }

    /** In the open list, by the remote: to the categories, down to type, into its channels, down to channel, OK. */
    private void choose(String type, String channel) throws Exception {
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Marks when LEFT was sent, so that RIGHT can follow at least 350 ms later on the wall
        // clock.
        long left = System.currentTimeMillis();
        assertTrue(advanceUntil(() -> focused(R.id.typeListView, R.id.type_name) != null));
        down(R.id.typeListView, R.id.type_name, type);
        // the category's channels come 500 ms after its focus and hold LEFT/RIGHT off for the
        // list's next two layouts; the panel takes LEFT/RIGHT 300 ms apart
        LiveMainController list = (LiveMainController) activity.findViewById(R.id.videoView_live)
                .findViewWithTag("liveMainController");
        // Waits until the panel's lastType is the chosen category, then idles 500 ms of looper
        // time so that its channels arrive.
        assertTrue(advanceUntil(() -> type.equals(list.lastType.name)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Sleeps for whatever remains of the 350 ms since LEFT. If 120 ms have passed it sleeps
        // 230 ms, and Math.max stops the value going negative once 350 ms have already passed.
        Thread.sleep(Math.max(0, 350 - (System.currentTimeMillis() - left)));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(advanceUntil(() -> focused(R.id.channelListView, R.id.channel_name) != null));
        down(R.id.channelListView, R.id.channel_name, channel);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    public void playsTheStartChannelThenTheLastPlayedOneOnTheNextStart() throws Exception {
        start();
        openList();
        choose("卫视频道", "广东卫视");
        assertTrue(live.plays(activity, "10005", "guangdong.ts"));

        // Exits and starts a new activity on the same rule. Channel 10005 playing again proves the
        // last channel was restored.
        live.exit(activity);
        activity = live.startLive();
        manager = activity.liveControllerManager;
        assertTrue(live.plays(activity, "10005", "guangdong.ts"));
        // the category of the last play is restored too (LCM writes last_channel_type_id and
        // type_root_from for this)
        assertEquals("卫视频道", manager.getLiveType().name);
    }

    @Test
    public void theAppsClockIsTheLiveServicesOnceItAnswers() throws Exception {
        // an hour's offset kept from an earlier start counts until the service answers
        PreferenceUtil.putInt("server_time_offset", 3600);
        assertEquals(3600000, TimeUtil.getCurrentTime(live.app) - System.currentTimeMillis(), 2000);
        start();
        assertEquals(0, TimeUtil.getCurrentTime(live.app) - System.currentTimeMillis(), 2000);
    }

    @Test
    public void okOpensTheListOnThePlayingChannelAndOkOnAnotherPlaysIt() throws Exception {
        start();
        openList();
        // The list opens with the playing channel's category and channel selected.
        assertEquals(manager.getLiveType(), selected(R.id.typeListView));
        assertEquals(manager.getLiveChannel(), selected(R.id.channelListView));

        choose("央视频道", "CCTV-5 体育");
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        assertEquals("央视频道", manager.getLiveType().name);

        // once it has closed, the list opens again on that category and channel
        assertTrue(advanceUntil(() -> !manager.isShowing("liveMainController")));
        openList();
        assertEquals("央视频道", ((ChannelType) selected(R.id.typeListView)).name);
        assertEquals("10002", ((LiveChannel) selected(R.id.channelListView)).vid);
    }

    @Test
    public void holdingOkOpensTheMenuAndItsReleaseNotTheList() throws Exception {
        start();
        // Keys go through ViewRootImpl so that they take the window's full path: a down, a repeat
        // 500 ms later with repeat count 1 and FLAG_LONG_PRESS, then an up. The release must not
        // open the list.
        ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        window.dispatchInputEvent(down);
        window.dispatchInputEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1),
                KeyEvent.FLAG_LONG_PRESS));
        window.dispatchInputEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isShowing("MenuController"));
        assertFalse(manager.isShowing("liveMainController"));
    }

    @Test
    public void downInTheIndexCategoriesGoesFromAToB() throws Exception {
        start();
        openList();
        // LEFT to the categories, LEFT to the roots (频道, 索引, …), DOWN to 索引, RIGHT into its A–Z
        live.side(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        live.side(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // The roots open on 频道; one DOWN moves to the next root before RIGHT enters its A–Z.
        assertTrue(advanceUntil(() -> "频道".equals(focused(R.id.rootListView, R.id.txt_textview))));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        live.side(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(advanceUntil(() -> "A".equals(focused(R.id.typeListView, R.id.type_name))));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("B", focused(R.id.typeListView, R.id.type_name));
        // After DOWN from A to B, the panel must still be showing.
        assertTrue(manager.isShowing("liveMainController"));
    }

    @Test
    public void upDownAndDigitsChangeTheChannel() throws Exception {
        start();
        // With the default setting, UP moves from 10001 to 10002 and DOWN moves back.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(live.plays(activity, "10001", "cctv1.ts"));
        // Two digit keys pressed one after the other tune the channel whose vid is 10005.
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        assertTrue(live.plays(activity, "10005", "guangdong.ts"));
    }

    @Test
    public void theSettingsToggleUpDownReverseMakesDownOpenTheChannelWheel() throws Exception {
        start();
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(manager.isShowing("MenuController"));
        // Finds the settings row among the visible menu rows, then presses DOWN until it is
        // selected.
        View entry = row(R.id.menu_list, R.id.menu_item_title, activity.getString(R.string.menu_setting));
        for (int i = 0; i < 10 && !entry.isSelected(); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(manager.isShowing("settingController"));

        // the settings open on their first row, 上下键换台 (on by default); OK turns it off
        assertTrue(advanceUntil(() -> ((ListView) activity.findViewById(R.id.lv_setting)).getSelectedView() != null));
        assertEquals("上下键换台", ((TextView) ((ListView) activity.findViewById(R.id.lv_setting)).getSelectedView()
                .findViewById(R.id.txt_title)).getText().toString());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The default passed here is true, so reading false proves that a false value was stored.
        assertFalse(PreferenceUtil.getBoolean("up_down_reverse", true));

        // MENU leaves the settings for the menu, which closes by itself
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(advanceUntil(() -> !manager.isShowing()));
        // Down now opens the wheel, one channel on, instead of playing the one before at once
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // After the toggle, DOWN shows the wheel and playback moves to 10002, the same direction
        // UP took before.
        assertTrue(manager.isShowing("wheelEpgController"));
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
    }

    @Test
    public void theMenusAboutEntryOpensTheUpgradePage() throws Exception {
        start();
        press(KeyEvent.KEYCODE_MENU);
        View entry = row(R.id.menu_list, R.id.menu_item_title, activity.getString(R.string.menu_about));
        for (int i = 0; i < 10 && !entry.isSelected(); i++) {
            press(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(manager.isShowing("settingController"));
        View page = activity.findViewById(R.id.upgrad_listview);
        // Waits until the upgrade page shows with three entries; the settings list must then be
        // hidden.
        assertTrue(advanceUntil(() -> page.isShown() && ((ListView) page).getCount() == 3));
        assertFalse(activity.findViewById(R.id.lv_setting).isShown());
    }

    @Test
    public void leftOpensTimeShiftAScrubPlaysTheShiftAndBackReturnsToLive() throws Exception {
        start();
        press(KeyEvent.KEYCODE_5);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));

        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(manager.isShowing("timeShiftController"));
        View seek = activity.findViewById(R.id.seekView_time);
        // Waits until the seek bar has the focus and has been laid out before stepping it.
        assertTrue(advanceUntil(() -> seek.isFocused() && seek.getWidth() > 0));
        // one step back (20 s); the manager asks for 3 s more
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // a time-shift address goes to the player unchecked: its one request is the player's
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/cctv5-shift.ts") > 0
                && manager.getVideoPlayer().getCurrentState() >= 2));
        // Keeps the starttime of the last shift request in the log.
        String shift = "GET /stream/cctv5-shift.ts?starttime=";
        long starttime = 0;
        for (String request : live.service.getRequests()) {
            starttime = request.startsWith(shift) ? Long.parseLong(request.substring(shift.length())) : starttime;
        }
        // Seconds between now and starttime: the 20 s step plus the manager's 3 s gives 23, and up
        // to 25 allows for the time the test takes.
        long back = System.currentTimeMillis() / 1000 - starttime;
        assertTrue("shifted " + back + " s", back >= 23 && back <= 25);
        assertFalse(manager.isLive());

        press(KeyEvent.KEYCODE_BACK);
        assertFalse(manager.isShowing("timeShiftController"));
        // Clears the record before returning to live, so that the value read below must have been
        // written after that return.
        PreferenceUtil.putString("last_play_time_record", "");
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(manager.isLive());
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        // the play time kept for the next start counts from the return to live
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        long kept = new JSONObject(PreferenceUtil.getString("last_play_time_record")).getLong("playTime");
        assertTrue("kept " + kept, kept >= 0 && kept <= 120000);
    }

    @Test
    public void okRightAfterAScrubWhilePausedPlaysTheShiftAndItKeepsPlaying() throws Exception {
        start();
        press(KeyEvent.KEYCODE_5);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        View seek = activity.findViewById(R.id.seekView_time);
        assertTrue(advanceUntil(() -> seek.isFocused() && seek.getWidth() > 0));
        // OK pauses; a step back and OK at once play the shift without waiting for the scrub's second
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(manager.getVideoPlayer().isPlaying());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/cctv5-shift.ts") > 0
                && manager.getVideoPlayer().getCurrentState() >= 2));
        // One more second of looper time proves that playback keeps going and does not stop again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(manager.getVideoPlayer().isPlaying());
    }
}
