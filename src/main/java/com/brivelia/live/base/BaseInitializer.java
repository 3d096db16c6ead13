/*
 * Application entry that runs once per process before any activity. It stores itself in
 * ComponentContext, sets isExcellentDevice from ActivityManager's low-RAM flag, and registers for
 * the upgrade broadcast for the rest of the process's life. An upgrade notice is shown as a dialog
 * over whatever activity Blur.sCurrentActivity points to, if any.
 */
package com.brivelia.live.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.blur.Blur;
import com.brivelia.dev.common.update.UpgradeDialog;
import com.brivelia.dev.common.update.UpgradeReceiverBiz;
import com.brivelia.dev.common.update.UpgradeTask;

/**
 * The app's Application: sets up the shared context, judges the device, and offers the update
 * that the periodic check (BackupService) finds while the app runs.
 */
public class BaseInitializer extends Application {
    /** False on a low-memory device, which gets the simple root list. */
    public static boolean isExcellentDevice = true;

    @Override
    public void onCreate() {
        super.onCreate();
        ComponentContext.setApplication(this);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The flag is static so any code can read it without the Application instance.
        isExcellentDevice = !am.isLowRamDevice();
        // Registered on the Application context and not unregistered anywhere here, so it stays
        // active as long as the process runs.
        registerReceiver(new UpgradeReceiverBiz(new UpgradeReceiverBiz.UpgradeListener() {
            @Override
            public void onAboutBundle(Bundle bundle) {
                // A check the user asked for (auto false) is answered by the about page itself.
                Activity activity = Blur.sCurrentActivity == null ? null : Blur.sCurrentActivity.get();
                // A bundle without the AUTO key counts as automatic, and with no current activity
                // the notice is dropped rather than kept for later.
                if (activity != null && bundle != null && bundle.getBoolean(UpgradeTask.AUTO, true)) {
                    UpgradeDialog dialog = new UpgradeDialog(activity);
                    dialog.bindUpdateInfo(bundle);
                    dialog.show();
                }
            }
        }), new IntentFilter(UpgradeTask.UPGRADE_BROADCAST));
    }
}
