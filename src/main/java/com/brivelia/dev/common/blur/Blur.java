/*
 * Records the most recently resumed activity through lifecycle callbacks registered on the
 * application, so code without an activity can reach the front one through sCurrentActivity. The
 * reference is weak, so the activity can still be collected. Readers must therefore expect null
 * both from the field and from get().
 */
package com.brivelia.dev.common.blur;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in front, for pops that the app shows from outside an activity.
 */
public class Blur {
    public static WeakReference<Activity> sCurrentActivity;

    public static void trackActivities(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume replaces the previous entry, so the field always names the last
                // resumed activity.
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The field is cleared only when the destroyed activity is still the one held, so
                // a newer activity that has already resumed stays recorded.
                if (sCurrentActivity != null && sCurrentActivity.get() == activity) {
                    sCurrentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
