/*
 * Drives VstLiveActivity end to end under Robolectric on a 1280x720 landscape screen, with a
 * LiveServiceRule backend serving /jobsdata. The tests cover voice and key commands, push, upload
 * and share broadcasts, the first-start guide, the time-shift tip and channel banners, the daily
 * task and province detection. The helpers start an activity and wait for a channel, deliver
 * broadcasts by idling the main looper, and read private fields by reflection. restore puts back
 * the static package code and the city type's name, which some tests change.
 */
package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.live.base.BaseActivity;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

/** Voice/remote commands, broadcasts, start details, the daily task and the province, through VstLiveActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class CommandJobsTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule("/jobsdata");

    private VstLiveActivity activity;
    private LiveControllerManager manager;
    /**
     * Captured when JUnit creates the instance for each test, before that test changes anything,
     * so restore can put the values back.
     */
    private final String packageCode = ComponentContext.Package_Code;
    private final String cityName = LiveControllerManager.CITY_TYPE.name;

    @After
    public void restore() {
        ComponentContext.setPackageCode(packageCode);
        LiveControllerManager.CITY_TYPE.name = cityName;// LMC relabels the shared type in CM
    }

    private void start(String vid, String stream) throws Exception {
        // Every test that plays a channel begins here, and it fails at once unless vid plays
        // stream.
        activity = live.startLive();
        manager = activity.liveControllerManager;
        assertTrue(live.plays(activity, vid, stream));
    }

    /** A broadcast to the app, delivered on the main looper. */
    private void send(Intent intent) {
        // Broadcasts are delivered on the main looper, which runs only when idled, so idling here
        // lets the receivers act before the caller's next step.
        live.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void voice(String command, String value) {
        send(new Intent(BaseActivity.ACTION_VOICE_COMMAND).putExtra(BaseActivity.EXTRA_COMMAND, command)
                .putExtra(BaseActivity.EXTRA_VALUE, value));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class to the first class that declares name, so private fields
        // declared in superclasses can be read.
        Class<?> type = owner.getClass();
        while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private ChannelType type(String name) {
        // Looks up a category by name among the types under the root "频道"; it returns null when
        // none matches, and callers poll it with advanceUntil.
        for (ChannelType type : manager.getTypesByRoot("频道")) {
            if (name.equals(type.name)) {
                return type;
            }
        }
        return null;
    }

    private String url(String stream) {
        return live.service.getBaseUrl() + "/stream/" + stream;
    }

    @Test
    public void voiceAndRemoteCommandsReachThePlayer() throws Exception {
        start("10790", "news.ts");
        // Starting from 10790, channel up goes to 11391 and channel down comes back; the source
        // command then switches 10790 to its second source, news2.ts.
        voice("channel_up", null);
        assertTrue(live.plays(activity, "11391", "device.ts"));
        live.press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(live.plays(activity, "10790", "news.ts"));
        voice("source", null);
        assertTrue(live.plays(activity, "10790", "news2.ts"));

        voice("decode", "101");
        assertEquals(101, manager.getVideoPlayer().getDecodeType());
        voice("scale", "2");
        assertEquals(2, field(manager.getVideoPlayer(), "mScale"));

        voice("pause", null);
        // Pause and play do not take effect immediately, so each state is polled with
        // advanceUntil.
        assertTrue(advanceUntil(() -> manager.getVideoPlayer().getCurrentState() == 4));
        live.press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(advanceUntil(() -> manager.getVideoPlayer().isPlaying()));

        voice("show_list", null);
        assertTrue(manager.isShowing("liveMainController"));
        // seek_forward / seek_to act only in catch-up (mPlayerFlag 1): PlaybackJobsTest sends them there
        voice("exit", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushPlayPlaysTheUrlOnTheChannelAndTheSpeedShowsInTheLoadingPop() throws Exception {
        start("10790", "news.ts");
        // Sent first, so the loading pop shown for the pushed URL carries the speed: 2048 is
        // expected to read "2M/S".
        send(new Intent("live.intent.action.Speed_Changed_BROADCAST").putExtra("SPEED", 2048));
        send(new Intent("com.brivelia.live.ACTION.PUSH.PLAY").putExtra("url", url("push.ts")));
        // The pushed URL plays on the current channel: the stream is requested and the player
        // reaches state 2 or more while the channel stays 10790.
        assertTrue(advanceUntil(() -> live.requestsFor("/stream/push.ts") > 0
                && manager.getVideoPlayer().getCurrentState() >= 2));
        assertEquals("10790", manager.getLiveChannel().vid);
        // The loading pop is a private field of controller 0, and its content view is reached
        // through a reflective getContentView call.
        Object pop = field(LiveController.getInstance().getController(0), "mPop");
        TextView speed = ((View) pop.getClass().getMethod("getContentView").invoke(pop)).findViewById(R.id.loading_speed);
        assertEquals("正在缓冲 2M/S", speed.getText().toString());
    }

    @Test
    public void pcUploadLocalTestAndCustomListBroadcastsAddTheirCategories() throws Exception {
        start("10790", "news.ts");
        // a PC uploads a list to the so port; the so server announces it (PUSH.TVLIST)
        String list = "{\"type\":[{\"id\":\"7\",\"name\":\"默认分类\"}],\"live\":[{\"id\":\"p1\",\"name\":\"电脑频道\","
                + "\"urllist\":\"" + url("pc.ts") + "\",\"itemid\":\"7\"}]}";
        // The same form upload a PC sends. The so server answers 200, and its PUSH.TVLIST
        // broadcast adds the "WIFI传源" category, which is polled for.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SoManagerUtil.getVstPort() + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("tvlist=" + URLEncoder.encode(list, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        assertTrue(advanceUntil(() -> type("WIFI传源") != null));
        manager.changeChannel(manager.getChannelsByType(type("WIFI传源")).get(0), false);
        assertTrue(live.plays(activity, "p1", "pc.ts"));

        // Loads the local test list served for this test; its first channel is 11391.
        send(new Intent(LiveControllerManager.PUSH_LOCALTEST_ACTION));
        assertEquals("11391", manager.getChannelsByType(type("本地测试")).get(0).vid);

        // a share code's channels are kept and announced (CUSTOM.TVLIST, goFirst): the first plays
        ChannelParser.saveCustomChannels("{\"live\":[{\"id\":\"s1\",\"num\":\"1\",\"name\":\"分享台\",\"urllist\":\""
                + url("share.ts") + "\"}]}", false);
        // Idled so the broadcast from saveCustomChannels reaches the live screen. Because keepOld
        // is false, s1 is the only kept channel, so it plays and the live type becomes
        // CUSTOM_TYPE.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(live.plays(activity, "s1", "share.ts"));
        assertEquals(LiveControllerManager.CUSTOM_TYPE, manager.getLiveType());
    }

    @Test
    public void theGuideShowsOnTheFirstStartOnly() throws Exception {
        // a box run by a remote: no touchscreen, not in touch mode (Robolectric's default device has
        // a touchscreen, where BootPageHelper says no guide)
        shadowOf(live.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ActivityController<VstLiveActivity> first = Robolectric.buildActivity(VstLiveActivity.class).setup()
                .windowFocusChanged(true);
        activity = first.get();
        // Robolectric adds the window after the first onResume, where a detached view reads the
        // framework's default touch mode (true), so the guide comes with the next resume
        first.pause().resume();
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuidePageActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(live.plays(activity, "10790", "news.ts"));
        // Showing the guide clears is_show_bootpage, which is why the second activity below starts
        // no guide.
        assertFalse(PreferenceUtil.getBoolean("is_show_bootpage", true));
        activity.finish();
        // The first activity is fully torn down before the second one is built.
        first.pause().stop().destroy();

        ActivityController<VstLiveActivity> second = Robolectric.buildActivity(VstLiveActivity.class).setup();
        second.pause().resume();
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        second.get().finish();
        second.pause().stop().destroy();
    }

    @Test
    public void theTimeShiftTipShowsThreeTimesAtMostAndTheSpecialChannelsShowTheirBanners() throws Exception {
        start("10790", "news.ts");
        View banner = activity.findViewById(R.id.img_400);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // 10790 shows the bg_400 banner, and 11391 shows ic_hqgw_device further down.
        assertEquals(R.drawable.bg_400, shadowOf(banner.getBackground()).getCreatedFromResId());
        // the tip comes 20 s after the play of a channel with time shift
        assertTrue(advanceUntil(() -> manager.isShowing("timeShiftController")));
        // Each tip shown counts liveNewTsTip up. With the count set to 3 beforehand, no tip comes
        // within 25 s and the count stays 3.
        assertEquals(1, PreferenceUtil.getInt("liveNewTsTip"));

        live.exit(activity);
        PreferenceUtil.putInt("liveNewTsTip", 3);
        start("10790", "news.ts");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(manager.isShowing("timeShiftController"));
        assertEquals(3, PreferenceUtil.getInt("liveNewTsTip"));

        live.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(live.plays(activity, "11391", "device.ts"));
        View device = activity.findViewById(R.id.img_400);
        assertEquals(View.VISIBLE, device.getVisibility());
        assertEquals(R.drawable.ic_hqgw_device, shadowOf(device.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theDailyTaskRunsOnTheNextDay() throws Exception {
        start("10790", "news.ts");
        ShadowLog.clear();
        long day = 86400000L;
        // Milliseconds to the next midnight in UTC+8. For example, at 20:00 UTC the shifted time
        // is 04:00, 4 h into the day, so 20 h remain.
        long toMidnight = day - (System.currentTimeMillis() + 28800000L) % day;// UTC+8, as the app counts
        // At 4 minutes past midnight the task has not logged "execute"; within 7 more minutes, by
        // 00:11, it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(toMidnight + 4 * 60000));
        assertFalse(ShadowLog.getLogsForTag("DailyTask").stream().anyMatch(l -> l.msg.equals("execute")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        assertTrue(ShadowLog.getLogsForTag("DailyTask").stream().anyMatch(l -> l.msg.equals("execute")));
    }

    @Test
    public void theProvinceIsDetectedOnceAndNamesTheLocalCategoryInCm() throws Exception {
        start("10790", "news.ts");
        // The first start detects 广东 and stores it.
        assertTrue(advanceUntil(() -> "广东".equals(PreferenceUtil.getString("province"))));
        live.exit(activity);

        // a province chosen since (settings) stays; CM shows it as the local category's name
        PreferenceUtil.putString("province", "湖南");
        ComponentContext.setPackageCode(ComponentContext.PC_CM);
        start("10790", "news.ts");
        // The second start asks /location again, making 2 requests in all, yet the stored 湖南
        // stays.
        assertTrue(advanceUntil(() -> live.requestsFor("/location") == 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("湖南", PreferenceUtil.getString("province"));
        // Center opens the main list, where CM names CITY_TYPE after the province followed by 频道;
        // restore resets that name afterwards.
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(advanceUntil(() -> manager.isShowing("liveMainController")));
        assertEquals("湖南频道", LiveControllerManager.CITY_TYPE.name);
    }
}
