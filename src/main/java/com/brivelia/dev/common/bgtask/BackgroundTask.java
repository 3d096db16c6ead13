/*
 * Periodic work for BackupService's worker: run() does the work, getPeriodTime() gives the ms
 * until the next run, and addBundle passes in the extras of a start.
 */
package com.brivelia.dev.common.bgtask;

import android.os.Bundle;

/**
 * Work that BackupService runs on its worker, again every getPeriodTime() ms.
 */
public interface BackgroundTask extends Runnable {
    void run();

    int getPeriodTime();

    void addBundle(Bundle bundle);
}
