// Stand-in for the Android desugar runtime's ThrowableExtension
// (com.google.devtools.build.android.desugar.runtime.ThrowableExtension), which no registry serves.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        // Always calls Throwable.printStackTrace directly, unlike the desugar runtime, which goes
        // through a strategy picked by platform level that also prints suppressed exceptions on
        // older Android.
        throwable.printStackTrace();
    }
}
