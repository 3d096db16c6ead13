/*
 * Drives the update flow against a LiveServiceRule backend serving /upgradedata. The tests cover
 * the upgrade list's new-version mark after UpgradeTask or BackupService runs, the dialog's silent
 * download when the update is put off, and installing only while the file's MD5 matches
 * UPDATE_MD5. The installed versionCode is changed through the shadow PackageManager so that the
 * served version is newer or not.
 */
package com.brivelia.dev.common.update;

import static com.brivelia.live.LiveServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.bgtask.BackupService;
import com.brivelia.dev.common.util.Md5Util;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.upgrad.UpgradView;
import com.xw.app.main.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * MD5 the downloaded apk must have; the tests use it to tell a complete fresh download from a
     * damaged file.
     */
    private static final String UPDATE_MD5 = "1c89942d63d5d915dc5c89558c1407ca";

    @Rule
    public LiveServiceRule live = new LiveServiceRule("/upgradedata");
    private Activity activity;
    private File apk;

    @Before
    public void setUp() {
        // a TV on Wi-Fi (Robolectric's default network is mobile, where no update is fetched)
        ConnectivityManager cm = (ConnectivityManager) live.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.setupActivity(Activity.class);
        // Where the download lands; the tests watch this file to see whether the update was
        // fetched.
        apk = new File(Utils.getTempDir(live.app), "update_app.apk");
    }

    private void setInstalledVersion(int versionCode) {
        // Edits the package info Robolectric keeps for this app, so the code under test reads
        // versionCode as set here.
        shadowOf(live.app.getPackageManager()).getInternalMutablePackageInfo(live.app.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void aNewerVersionReachesTheUpgradeViewAndAnOlderOneDoesNot() throws Exception {
        UpgradView view = new UpgradView(activity);
        activity.setContentView(view);
        // Showing UpgradView starts BackupService. That start intent's extras are reused below as
        // UpgradeTask's bundle, and the intent itself is used to start the service.
        Intent start = shadowOf(live.app).getNextStartedService();
        assertEquals(BackupService.class.getName(), start.getComponent().getClassName());
        final ListView list = (ListView) view.findViewById(R.id.upgrad_listview);

        // With versionCode 3 the row shows no new-version mark; later, with versionCode 1, it
        // does.
        setInstalledVersion(3);
        UpgradeTask task = new UpgradeTask(live.app);
        task.addBundle(start.getExtras());
        task.run();
        // Idles the main looper so that anything task.run posted there reaches the list before the
        // row is read.
        shadowOf(activity.getMainLooper()).idle();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.upgrad_item_img).getVisibility());

        setInstalledVersion(1);
        // The same start intent, now run through the real service lifecycle with versionCode 1,
        // must eventually turn the mark on.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, start).create().startCommand(0, 1);
        try {
            assertTrue(waitFor(() -> list.getAdapter().getView(0, null, list)
                    .findViewById(R.id.upgrad_item_img).getVisibility() == View.VISIBLE));
            // the activity's bare start after the view's
            service.withIntent(new Intent(live.app, BackupService.class)).startCommand(0, 2);
        } finally {
            // Destroying the service in finally stops it even when waitFor fails, so it does not
            // carry over into other tests.
            service.destroy();
        }
        Spanned version = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.upgrad_item_right)).getText();
        assertEquals("当前版本:1.0.0\n最新版本:1.1.0", version.toString());
        // the new version number is in one size
        assertEquals(1, version.getSpans(16, 17, AbsoluteSizeSpan.class).length);
    }

    @Test
    public void laterFetchesTheUpdateSilentlyAndItIsInstalledOnlyWhileItsMd5Matches() throws Exception {
        UpgradeDialog dialog = new UpgradeDialog(activity);
        dialog.bindUpdateInfo(SoManagerUtil.getUpdateInfo(live.app));
        dialog.show();
        // Cancel on a dialog that is not forced still downloads the update in the background, and
        // it starts no install activity.
        dialog.findViewById(R.id.btn_cancle).performClick();
        // the first address fails and the next one is fetched, still silently
        assertTrue(waitFor(() -> apk.exists()));
        // The short wait and idle let any install step queued after the download arrive, so the
        // null check below would catch one.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        // The failing first address is requested exactly once before the next address is used.
        assertEquals(1, live.requestsFor("/stream/missing.apk"));
        assertNull(shadowOf(live.app).getNextStartedActivity());

        // the update check as the app starts it: the apk is at hand and installed
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create().startCommand(0, 1);
        try {
            assertTrue(waitFor(() -> shadowOf(live.app).peekNextStartedActivity() != null));
            Intent install = shadowOf(live.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertTrue(install.getData().getPath().endsWith("update_app.apk"));

            // a damaged apk is fetched again, not installed
            Files.write(apk.toPath(), "damaged".getBytes("UTF-8"));
            // A second start command checks the file again; its MD5 no longer matches, so it is
            // fetched until it equals UPDATE_MD5, and no install activity is started.
            service.startCommand(0, 2);
            assertTrue(waitFor(() -> UPDATE_MD5.equals(Md5Util.getFileMd5(apk))));
            Thread.sleep(300);
            shadowOf(activity.getMainLooper()).idle();
            assertNull(shadowOf(live.app).getNextStartedActivity());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void theDialogShowsTheBundleAndAForcedUpdateKeepsBackUntilTheDownloadStarts() throws Exception {
        Bundle info = SoManagerUtil.getUpdateInfo(live.app);
        UpgradeDialog dialog = new UpgradeDialog(activity);
        TextView title = (TextView) dialog.findViewById(R.id.update_title);
        Bundle unnamed = new Bundle(info);
        unnamed.remove(UpgradeTask.VERSIONNAME);
        // Without VERSIONNAME the title is left empty.
        dialog.bindUpdateInfo(unnamed);
        assertEquals("", title.getText().toString());

        // MUST makes back do nothing while the dialog is showing.
        info.putBoolean(UpgradeTask.MUST, true);
        dialog.bindUpdateInfo(info);
        dialog.show();
        assertEquals("直播1.1.0升级来袭！", title.getText().toString());
        assertEquals("修复问题", ((TextView) dialog.findViewById(R.id.txt_update_msg)).getText().toString());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // On a forced update, cancel starts the download, and after that back closes the dialog;
        // the finished file then leads to an install activity whose file has the expected MD5.
        dialog.findViewById(R.id.btn_cancle).performClick();
        dialog.show();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertTrue(waitFor(() -> shadowOf(live.app).peekNextStartedActivity() != null));
        assertEquals(UPDATE_MD5, Md5Util.getFileMd5(apk));
    }
}
