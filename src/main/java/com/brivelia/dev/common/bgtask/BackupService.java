/*
 * Service that runs background tasks on its own HandlerThread, each at once and then every period.
 * onStartCommand schedules only the upgrade task: one UpgradeTask is kept for the service's life,
 * each start may add its extras to it, and rescheduling replaces the earlier timer. onDestroy
 * drops all pending runs and stops the thread.
 */
package com.brivelia.dev.common.bgtask;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.brivelia.dev.common.update.UpgradeTask;
import com.brivelia.dev.common.util.LogUtil;

/**
 * Runs the background tasks on a worker thread, each again after its period. A start with
 * extra "task" = 3 (or none) runs the update check with the start's extras.
 */
public class BackupService extends Service {
    private static final String TAG = "BackupService";
    public static final int TASK_UPGRADE = 3;
    private HandlerThread mThread;
    private Handler mHandler;
    private UpgradeTask mUpgradeTask;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("backup_task");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, and a missing extra both mean the upgrade task.
        int task = intent == null ? TASK_UPGRADE : intent.getIntExtra("task", TASK_UPGRADE);
        LogUtil.i(TAG, "task = " + task);
        if (task == TASK_UPGRADE) {
            if (mUpgradeTask == null) {
                mUpgradeTask = new UpgradeTask(this);
            }
            // a bare start (or a sticky restart) keeps the extras of an earlier start
            if (intent != null && intent.getExtras() != null) {
                mUpgradeTask.addBundle(intent.getExtras());
            }
            schedule(mUpgradeTask);
        }
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    /** Runs the task now and then every period, replacing an earlier schedule of it. */
    private void schedule(final BackgroundTask task) {
        // The task itself is the message token, so removing by it cancels the pending run before a
        // new one is posted, and a task is never scheduled twice.
        mHandler.removeCallbacksAndMessages(task);
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The next run is timed from the end of this one, so runs drift by their own
                // duration: with a 60000 ms period, a run that takes 2000 ms means the next one
                // starts 62000 ms after this one started.
                mHandler.postAtTime(this, task, SystemClock.uptimeMillis() + task.getPeriodTime());
            }
        }, task, SystemClock.uptimeMillis());
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
