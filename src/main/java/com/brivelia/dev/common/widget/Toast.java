/*
 * Thin static wrappers around android.widget.Toast.makeText; the two-argument form defaults to
 * LENGTH_SHORT. The toast is only created, so callers still have to call show().
 */
package com.brivelia.dev.common.widget;

import android.content.Context;

public class Toast {

    public static android.widget.Toast makeText(Context context, CharSequence text) {
        return makeText(context, text, android.widget.Toast.LENGTH_SHORT);
    }

    public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
        return android.widget.Toast.makeText(context, text, duration);
    }

    public static android.widget.Toast makeText(Context context, int resId, int duration) {
        return android.widget.Toast.makeText(context, resId, duration);
    }
}
