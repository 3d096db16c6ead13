/*
 * Singleton that logs each page opened together with the page before it.
 */
package com.brivelia.common.analytics;

import com.brivelia.dev.common.util.LogUtil;

/**
 * Records the pages the user opens.
 */
public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();
    /**
     * The previous page name; it is null at the first track call, which then logs "after null".
     */
    private String mLastPage;

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(String pageName) {
        LogUtil.i("EventTracker", "page " + pageName + " after " + mLastPage);
        mLastPage = pageName;
    }
}
