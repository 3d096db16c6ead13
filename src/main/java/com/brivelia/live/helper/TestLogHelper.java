/*
 * Keeps one lazily made writer per process; each synchronized write opens the log, stamps the line
 * with local time, writes it as UTF-8 and closes it, so no stream stays open between calls.
 */
package com.brivelia.live.helper;

import android.content.Context;

import com.brivelia.dev.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines to the auto-test log, live_test.log in the app's external files folder (its
 * internal one when there is none). A log past 1 MB starts over.
 */
public class TestLogHelper {
    private static final long MAX_SIZE = 1024 * 1024;
    private static TestLogHelper sInstance;
    private final File file;

    private TestLogHelper(Context context) {
        File dir = context.getExternalFilesDir(null);
        file = new File(dir != null ? dir : context.getFilesDir(), "live_test.log");
    }

    public static synchronized TestLogHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TestLogHelper(context);
        }
        return sInstance;
    }

    public synchronized void write(String log) {
        FileOutputStream out = null;
        try {
            // Append mode holds only while the file is under MAX_SIZE; at 1 MB or more the stream
            // truncates, so the log restarts with this very line.
            out = new FileOutputStream(file, file.length() < MAX_SIZE);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            out.write((time + " " + log + "\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only printed; the caller never hears of it.
            e.printStackTrace();
        } finally {
            Utils.closeIO(out);
        }
    }
}
