/*
 * Samples the device's total received-byte counter on the main looper once a second and broadcasts
 * the difference as a whole number of KB/s, delivered only inside this app's package. The first
 * sample after a start only sets the baseline. onStartCommand starts or restarts the loop, and
 * onDestroy stops it.
 */
package com.brivelia.dev.common.bgtask;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Measures the download speed once a second and broadcasts it in KB/s.
 */
public class SoketSpeedService extends Service {
    public static final String SPEED_CHANGED_ACTION = "live.intent.action.Speed_Changed_BROADCAST";
    private static final long INTERVAL = 1000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means there is no baseline yet, so the first run sends nothing.
     */
    private long mLastBytes = -1;

    private final Runnable mMeasure = new Runnable() {
        @Override
        public void run() {
            // A negative counter value, as given when the counter is unsupported, becomes 0.
            long bytes = Math.max(TrafficStats.getTotalRxBytes(), 0);
            if (mLastBytes >= 0) {
                Intent intent = new Intent(SPEED_CHANGED_ACTION);
                // Bytes per interval are scaled to per second, then to KB: 2,097,152 bytes over
                // 1000 ms gives 2,097,152 * 1000 / 1000 / 1024 = 2048.
                intent.putExtra("SPEED", (int) ((bytes - mLastBytes) * 1000 / INTERVAL / 1024));
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
            mLastBytes = bytes;
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the pending run first keeps a repeated start from running two loops at once.
        mHandler.removeCallbacks(mMeasure);
        mHandler.post(mMeasure);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mMeasure);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
