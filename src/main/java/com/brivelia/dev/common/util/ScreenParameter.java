/*
 * Scales design sizes by the screen's longer side over 1280 and its shorter side over 720,
 * whichever way the device is turned.
 */
package com.brivelia.dev.common.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * Turns sizes of the 1280x720 design into pixels of this screen.
 */
public class ScreenParameter {
    private static final float DESIGN_WIDTH = 1280f;
    private static final float DESIGN_HEIGHT = 720f;

    public static int getFitWidth(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // On a 1920x1080 screen, 100 gives 100 * 1920 / 1280 = 150.
        return Math.round(width * Math.max(dm.widthPixels, dm.heightPixels) / DESIGN_WIDTH);
    }

    public static int getFitHeight(Context context, int height) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.round(height * Math.min(dm.widthPixels, dm.heightPixels) / DESIGN_HEIGHT);
    }

    /** Sizes that must keep their aspect (text, squares) follow the smaller scale. */
    public static int getFitSize(Context context, int size) {
        // On a 1280x800 screen, width 100 stays 100 while height 100 gives 111, so the size is
        // 100.
        return Math.min(getFitWidth(context, size), getFitHeight(context, size));
    }

    public static Typeface getTypeFace(Context context) {
        return Typeface.DEFAULT;
    }
}
