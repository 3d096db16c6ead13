package com.brivelia.live;

import static com.brivelia.live.LiveServiceRule.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.bgtask.BackupService;
import com.brivelia.dev.common.update.UpgradeDialog;
import com.brivelia.live.dialog.ExitDialog;
import com.brivelia.live.dialog.ShopDialog;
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

/** The favourites, exit, popup-ad and update jobs, through VstLiveActivity over the sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ListAndDialogJobsTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule(new File("stubs/live-data"));

    private VstLiveActivity activity;

    /** Starts the app; it plays the start channel CCTV-1. */
    private void start() throws Exception {
        activity = live.startLive();
        assertTrue(live.plays(activity, "10001", "cctv1.ts"));
    }

    /** A remote key pressed and released into a dialog's window, which has the focus. */
    private static void press(Dialog dialog, int keyCode) {
        ViewRootImpl window = dialog.getWindow().getDecorView().getViewRootImpl();
        window.windowFocusChanged(true);
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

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
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.exit_ad_container).isShown());
        dialog.dismiss();
        live.press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("体育直播", text(dialog, R.id.exit_title));

        // a click on the recommendation plays its channel
        dialog.findViewById(R.id.exit_poster).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(live.plays(activity, "10002", "cctv5.ts"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aCmBuildOpensTheShopDialogAndTwoBacksInItLeave() throws Exception {
        String code = ComponentContext.Package_Code;
        ComponentContext.setPackageCode(ComponentContext.PC_CM);
        try {
            start();
            live.press(activity, KeyEvent.KEYCODE_BACK);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ShopDialog && dialog.isShowing());
            press(dialog, KeyEvent.KEYCODE_BACK);
            assertFalse(activity.isFinishing());
            press(dialog, KeyEvent.KEYCODE_BACK);
            assertTrue(activity.isFinishing());
        } finally {
            ComponentContext.setPackageCode(code);
        }
    }

    @Test
    public void aNewerVersionOnTheServiceOffersTheUpdateOverTheLiveScreen() throws Exception {
        // a TV on Wi-Fi (Robolectric's default network is mobile, where no update is fetched)
        ConnectivityManager cm = (ConnectivityManager) live.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start();
        // the host runs the service the live screen started
        Intent backup = shadowOf(live.app).getNextStartedService();
        while (backup != null && !BackupService.class.getName().equals(backup.getComponent().getClassName())) {
            backup = shadowOf(live.app).getNextStartedService();
        }
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, backup).create().startCommand(0, 1);
        try {
            assertTrue(advanceUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog));
        } finally {
            service.destroy();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("直播1.1.0升级来袭！", text(dialog, R.id.update_title));
    }
}
