/*
 * Drives the live screen end to end under Robolectric: each test starts VstLiveActivity against
 * LiveServiceRule's service, which serves a copy of the sample data with four popup ads added. It
 * then presses remote keys or clicks views, and waits with advanceUntil until the app's state or
 * the service's request log shows the expected result. Keys go to the activity through the rule,
 * or to a dialog's or popup's own window through the local press helpers, which focus that window
 * first. Private popups of LiveControllerManager are reached by reflection. Every test calls
 * start() after any setup that must come before launch, such as installed packages, network type,
 * package code or recommend.json.
 */
package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;
import static com.brivelia.live.LiveServiceRule.focused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.bgtask.BackupService;
import com.brivelia.dev.common.update.UpgradeDialog;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.dialog.ExitDialog;
import com.brivelia.live.dialog.ShopDialog;
import com.brivelia.live.popupad.PopupAdManager;
import com.xw.app.main.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

/** The favourites, exit, popup-ad and update jobs, through VstLiveActivity over the sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ListAndDialogJobsTest {
    /**
     * Must be declared before the rule: field initializers run in textual order, and the rule's
     * constructor takes this folder.
     */
    private final File data = data();
    @Rule
    public LiveServiceRule live = new LiveServiceRule(data);

    /** The sample data, with a popup ad of each other kind on CCTV-1 and CCTV-5 (launch), 广东 (list) and 深圳 (download). */
    private static File data() {
        try {
            Path to = LiveServiceRule.sampleCopy();
            Path config = to.resolve("config.json");
            // Inserts four entries right after the opening brace of popup_ads with a plain text
            // replace, so config.json must contain that exact text. The inserted text ends with a
            // comma so that it joins the entries already there. The keys 10001, 10005, 10006 and
            // 10002 are the vids the ad tests tune to.
            Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace("\"popup_ads\": {",
                    "\"popup_ads\": {\"10001\": {\"type\": 1, \"title\": \"电视游戏\", \"action\": \"com.example.PLAY\", "
                            + "\"pkname\": \"com.example.tvgame\", \"extras\": \"{\\\"id\\\": 7}\", \"delay\": 10},"
                            + "\"10005\": {\"type\": 0, \"title\": \"看直播\", \"delay\": 10},"
                            + "\"10006\": {\"type\": 2, \"title\": \"电视游戏\", \"pkname\": \"com.example.tvgame\", "
                            + "\"apkurl\": \"http://{host}/stream/tvgame.apk\", \"score\": 8.5, \"delay\": 10},"
                            + "\"10002\": {\"type\": 1, \"title\": \"影视\", \"action\": \"com.example.PLAY\", "
                            + "\"pkname\": \"net.myvst.v2\", \"delay\": 10},")
                    .getBytes(StandardCharsets.UTF_8));
            return to.toFile();
        } catch (IOException e) {
            // A field initializer can't throw a checked exception, so the IOException is rethrown
            // unchecked and fails construction of the test instance.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Set by start(); every test calls start() before using it.
     */
    private VstLiveActivity activity;

    /** Starts the app; it plays the start channel CCTV-1. */
    private void start() throws Exception {
        activity = live.startLive();
        assertTrue(live.plays(activity, "10001", "cctv1.ts"));
    }

    /** A remote key pressed and released into a dialog's window, which has the focus. */
    private static void press(Dialog dialog, int keyCode) {
        press(dialog.getWindow().getDecorView(), keyCode);
    }

    /** A remote key pressed and released into the window of a view, which has the focus. */
    private static void press(View view, int keyCode) {
        // Given a view, its root's ViewRootImpl is the popup's or dialog's own window, not the
        // activity's. Focusing it first lets the key reach the focused view there. Idling
        // afterwards runs what the key posted, without moving the clock.
        ViewRootImpl window = view.getRootView().getViewRootImpl();
        window.windowFocusChanged(true);
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike LiveServiceRule.text, these return the text even when the view is hidden.
     */
    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads a private field declared on the owner's own runtime class; getDeclaredField doesn't
     * search superclasses, so an inherited field throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** OK opens the channel list; LEFT to the categories, UP to 我的收藏, then RIGHT once its channels came. */
    private void openFavourites() throws Exception {
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Each step waits for focus to land before the next key, since the lists fill
        // asynchronously; side() spaces LEFT and RIGHT out on both clocks as the panel needs.
        assertTrue(advanceUntil(() -> focused(activity, R.id.channelListView, R.id.channel_name) != null));
        live.side(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(advanceUntil(() -> focused(activity, R.id.typeListView, R.id.type_name) != null));
        // At most five UP presses; if 我的收藏 never gets focus, the loop simply ends and the later
        // asserts fail.
        for (int i = 0; i < 5 && !"我的收藏".equals(focused(activity, R.id.typeListView, R.id.type_name)); i++) {
            live.press(activity, KeyEvent.KEYCODE_DPAD_UP);
        }
        live.side(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    /**
     * Favourites and custom channels live in the same LiveControllerManager, so the second
     * openFavourites shows the channel starred through the first, and the share code adds rows to
     * CUSTOM_TYPE.
     */
    @Test
    public void aFavouriteFromTheChannelSettingsShowsInTheFavouritesAndAShareCodesChannelsInTheCustomCategoryAndPlay()
            throws Exception {
        start();
        LiveControllerManager manager = activity.liveControllerManager;
        // 我的收藏 is empty: RIGHT goes to its 频道设置 button, OK opens the channel settings
        openFavourites();
        View operate = activity.findViewById(R.id.rlayout_operate);
        assertTrue(advanceUntil(operate::isFocused));
        assertEquals("频道设置", text(operate, R.id.txt_operate));
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // mEditChannelPop is private, so it is read by reflection; the edit popup is then driven
        // by clicks, not keys.
        PopupWindow edit = field(manager, "mEditChannelPop");
        assertTrue(edit.isShowing());
        ViewGroup rows = (ViewGroup) edit.getContentView().findViewById(R.id.edit_channel_rows);
        // Row index 1 is the second channel row; clicking its btn_fav is what puts it into the
        // favourites list checked below.
        assertEquals("CCTV-5 体育", text(rows.getChildAt(1), R.id.edit_item_name));
        rows.getChildAt(1).findViewById(R.id.btn_fav).performClick();
        edit.dismiss();
        // now in 我的收藏, where OK plays it
        openFavourites();
        // The favourites list now has a row, so RIGHT lands on that row instead of the 频道设置
        // button.
        assertTrue(advanceUntil(() -> "CCTV-5 体育".equals(focused(activity, R.id.channelListView, R.id.channel_name))));
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));

        // 添加自建频道 on the custom category: the share code 123456 on the pad
        manager.onEditLiveCustom();
        PopupWindow custom = field(manager, "mEditCustomPop");
        ViewGroup pad = (ViewGroup) custom.getContentView().findViewById(R.id.edit_custom_pad);
        // Pad children 0 to 5 are clicked in order; the wait below leaves time for the app to
        // fetch the shared channels from the service.
        for (int key = 0; key < 6; key++) {
            pad.getChildAt(key).performClick();
        }
        // The custom category ends with two channels, the shared one first; it is then played by
        // vid directly rather than through the list.
        assertTrue(advanceUntil(() -> manager.getChannelsByType(LiveControllerManager.CUSTOM_TYPE).size() == 2));
        LiveChannel shared = manager.getChannelsByType(LiveControllerManager.CUSTOM_TYPE).get(0);
        assertEquals("分享频道一", shared.name);
        custom.dismiss();
        activity.playChannel(shared.vid);
        assertTrue(live.plays(activity, shared.vid, "share1.ts"));
    }

    /**
     * The exit dialog is one object reused across opens: the asserts after each BACK check the
     * same instance, so its title and ad container show which entry of the rotation it is on.
     */
    @Test
    public void backOpensTheExitDialogWhoseRecommendationRotatesAndPlaysItsChannel() throws Exception {
        start();
        live.press(activity, KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
        assertEquals("体育直播", text(dialog, R.id.exit_title));

        // closed, it shows the next entry (the quit ad's slot) on the next open, then the first again
        dialog.findViewById(R.id.exit_stay).performClick();
        live.press(activity, KeyEvent.KEYCODE_BACK);
        // isShowing on the earlier reference proves the dialog is shown again, not rebuilt.
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.exit_ad_container).isShown());
        // Closing with dismiss() instead of the stay button still moves the rotation on, as the
        // title on the next open shows.
        dialog.dismiss();
        live.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("体育直播", text(dialog, R.id.exit_title));

        // a click on the recommendation plays its channel
        dialog.findViewById(R.id.exit_poster).performClick();
        // The poster click both closes the dialog and tunes to 10002, and the activity keeps
        // running.
        assertFalse(dialog.isShowing());
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        assertFalse(activity.isFinishing());
    }

    /**
     * The first BACK only hides the menu overlay; the exit dialog appears only on the second.
     */
    @Test
    public void backOnAShownOverlayHidesItAndTheNextBackOpensTheExitDialog() throws Exception {
        start();
        live.press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(activity.liveControllerManager.isShowing("MenuController"));
        live.press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.liveControllerManager.isShowing());
        // getLatestDialog may be null here; instanceof is false for null, so this assert holds
        // either way.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitDialog);
        live.press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRecommendationShowsAsANoticeAtItsTimeAndOkOnItPlaysItsChannel() throws Exception {
        // Milliseconds left until midnight in UTC+8: at 23:59:00 there the remainder of the day is
        // 86340000, which gives 60000.
        long toMidnight = 86400000L - (System.currentTimeMillis() + 28800000L) % 86400000L;// UTC+8, as the app counts
        // Within three minutes of midnight the test sleeps past it, so the due time computed next
        // can't roll over into tomorrow.
        Thread.sleep(toMidnight < 180000 ? toMidnight + 1000 : 0);// its time must be today's
        // The start of the minute after next: at 10:00:30 it is 10:02:00, so 90 to 120 s ahead,
        // formatted as HH:mm in the same zone.
        long due = (System.currentTimeMillis() / 60000 + 2) * 60000;
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        hhmm.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        Files.write(new File(data, "recommend.json").toPath(), ("[{\"time\": \"" + hhmm.format(new Date(due))
                + "\", \"content\": \"湖南卫视《天天向上》\", \"vid\": \"10004\"}]").getBytes(StandardCharsets.UTF_8));
        // Looper time before start, so that the idle below can subtract the looper time start()
        // has already used.
        long since = SystemClock.uptimeMillis();
        start();
        // The NoticePop that LiveController returns for this activity and manager is the one
        // watched.
        NoticePop notice = LiveController.getInstance().getNoticePop(activity, activity.liveControllerManager);
        // the app's clock on to a second before its time at most: the app's timer counts from its fetch, after since
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0,
                since + due - System.currentTimeMillis() - 1000 - SystemClock.uptimeMillis())));
        assertFalse(notice.isShowing());
        assertTrue(advanceUntil(notice::isShowing));
        assertEquals("湖南卫视《天天向上》", text(notice.getContentView(), R.id.notice_message));
        // The notice has its own window, so OK goes through the local press, which focuses that
        // window.
        press(notice.getContentView(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(live.plays(activity, "10004", "hunan.ts?banFragment=live_top"));
    }

    /**
     * Package_Code is static and shared by every test in the process, so it is set before start
     * and restored in finally even when an assert fails.
     */
    @Test
    public void aCmBuildOpensTheShopDialogAndTwoBacksInItLeave() throws Exception {
        String code = ComponentContext.Package_Code;
        ComponentContext.setPackageCode(ComponentContext.PC_CM);
        try {
            start();
            live.press(activity, KeyEvent.KEYCODE_BACK);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ShopDialog && dialog.isShowing());
            // Two BACKs go into the shop dialog's own window: the first leaves the activity
            // running, the second finishes it.
            press(dialog, KeyEvent.KEYCODE_BACK);
            assertFalse(activity.isFinishing());
            press(dialog, KeyEvent.KEYCODE_BACK);
            assertTrue(activity.isFinishing());
        } finally {
            ComponentContext.setPackageCode(code);
        }
    }

    /** Digits to a channel; after the ad's delay on it, its popup shows; OK is the ad's click. */
    private PopupWindow popupOn(String vid, String stream, int... digits) throws Exception {
        // Each digit goes through the rule's press, which also resets the request mark that
        // plays() reads.
        for (int digit : digits) {
            live.press(activity, digit);
        }
        assertTrue(live.plays(activity, vid, stream));
        // Looper time once the channel plays; the popup must take at least 9000 ms more of it to
        // appear.
        long shown = SystemClock.uptimeMillis();
        assertTrue(advanceUntil(() -> PopupAdManager.getInstance(activity).getPopupWindow() != null
                && PopupAdManager.getInstance(activity).getPopupWindow().isShowing()));
        assertTrue(SystemClock.uptimeMillis() - shown >= 9000);
        // PopupAdManager.getInstance is one per process, but the rule nulls it before each test,
        // so this is the popup of this test's app.
        return PopupAdManager.getInstance(activity).getPopupWindow();
    }

    /**
     * Visits the four ads added in data() by typing each channel's number, and checks the action
     * for each ad's type on OK. The type 2 step must come before the package is installed, and the
     * type 1 step after.
     */
    @Test
    public void aChannelsPopupAdShowsAfterItsDelayAndItsClickDoesItsKindsAction() throws Exception {
        start();
        // Cleared before the first popup and again after the package is installed below.
        PopupAdManager.clearAppList();
        // 3: plays the shopping channel
        PopupWindow shop = popupOn("10004", "hunan.ts?banFragment=live_top", KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shop.isShowing());
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));

        // 0: opens the channel list in its place
        PopupWindow list = popupOn("10005", "guangdong.ts", KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2);
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(list.isShowing());
        // OK on the type 0 ad left the main list controller showing in place of the popup.
        assertTrue(activity.liveControllerManager.isShowing("liveMainController"));
        // BACK a moment later (popup ads come back after an overlay that was up over 200 ms) closes it
        Thread.sleep(250);
        live.press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.liveControllerManager.isShowing());

        // 2 (app not installed): downloads the app with its progress, then offers the install
        PopupWindow pop = popupOn("10006", "sztv.ts", KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1);
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, pop.getContentView().findViewById(R.id.popup_ad_progress).getVisibility());
        // The popup closes when the download is done; the hint stays set on its content view and
        // is read afterwards.
        assertTrue(advanceUntil(() -> !pop.isShowing()));
        assertEquals("下载完成,等待安装...", text(pop.getContentView(), R.id.popup_ad_hint));
        // Exactly one GET for the APK, counted by prefix over the whole request log.
        assertEquals(1, live.requestsFor("/stream/tvgame.apk"));
        // The install is offered as an ACTION_VIEW activity start, which may come a few turns
        // after the popup closes.
        assertTrue(advanceUntil(() -> shadowOf(live.app).peekNextStartedActivity() != null));
        assertEquals(Intent.ACTION_VIEW, shadowOf(live.app).getNextStartedActivity().getAction());

        // 1: launches the installed app with the ad's extras, leaving the live screen
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.tvgame";
        // With the ad's pkname now installed, the type 1 ad launches it instead of offering a
        // download.
        shadowOf(live.app.getPackageManager()).installPackage(game);
        PopupAdManager.clearAppList();
        popupOn("10001", "cctv1.ts", KeyEvent.KEYCODE_1);
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent launch = shadowOf(live.app).getNextStartedActivity();
        assertEquals("com.example.PLAY", launch.getAction());
        assertEquals("com.example.tvgame", launch.getPackage());
        // The ad's extras JSON becomes an int extra id of 7 on the launch intent.
        assertEquals(7, launch.getIntExtra("id", 0));
        assertTrue(activity.isFinishing());
    }

    /**
     * The ad on 10002 names a package that isn't installed; the only package installed is the
     * sibling, and the launch intent must target that.
     */
    @Test
    public void aLaunchAdForOneMainAppLaunchesItsSiblingWhenOnlyThatIsInstalled() throws Exception {
        PackageInfo sibling = new PackageInfo();
        sibling.packageName = "com.brivelia.itv52.v1";
        shadowOf(live.app.getPackageManager()).installPackage(sibling);
        start();
        PopupAdManager.clearAppList();
        popupOn("10002", "cctv5.ts", KeyEvent.KEYCODE_5);
        live.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("com.brivelia.itv52.v1", shadowOf(live.app).getNextStartedActivity().getPackage());
    }

    @Test
    public void aNewerVersionOnTheServiceOffersTheUpdateOverTheLiveScreen() throws Exception {
        // a TV on Wi-Fi (Robolectric's default network is mobile, where no update is fetched)
        ConnectivityManager cm = (ConnectivityManager) live.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before start() so the live screen sees Wi-Fi from its first check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start();
        // the host runs the service the live screen started
        Intent backup = shadowOf(live.app).getNextStartedService();
        // Takes queued service starts until BackupService's intent, skipping the others.
        while (backup != null && !BackupService.class.getName().equals(backup.getComponent().getClassName())) {
            backup = shadowOf(live.app).getNextStartedService();
        }
        // Robolectric doesn't run started services by itself, so the service is built, created and
        // started here with that intent; destroy in finally stops it even when the wait fails.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 1);
        try {
            assertTrue(advanceUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog));
        } finally {
            service.destroy();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title carries the version number the service offers.
        assertEquals("直播1.1.0升级来袭！", text(dialog, R.id.update_title));
    }
}
