/*
 * Static helpers for the live screen: formatting a millisecond duration as clock text, reading one
 * Java-serialized object back from a file, and applying the app typeface to a TextView.
 */
package com.brivelia.live.helper;

import android.widget.TextView;

import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Formatter;
import java.util.Locale;

public class LiveUtil {
    /**
     * Milliseconds are truncated to whole seconds; 3725000 gives "01:02:05" and 125000 gives
     * "02:05", and hours are not wrapped at 24.
     */
    public static String formatDuration(long duration) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns null when the file is missing or when opening or deserializing fails; errors are
     * only printed.
     */
    public static Object readObjectFromFile(String filePath) {
        Object back = null;
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream oin = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(filePath);
            oin = new ObjectInputStream(in);
            back = oin.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The object stream is closed before the file stream it wraps.
            Utils.closeIO(oin);
            Utils.closeIO(in);
        }
        return back;
    }

    public static void setAppTypeface(final TextView textView){
            // The typeface comes from ScreenParameter for the view's own context.
            textView.setTypeface(ScreenParameter.getTypeFace(textView.getContext()));
    }
}
