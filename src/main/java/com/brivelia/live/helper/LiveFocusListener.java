/*
 * Callbacks a live list's row sends to the list's owner, each call carrying the list, the row view
 * and the row's position.
 */
package com.brivelia.live.helper;

import android.view.KeyEvent;
import android.view.View;

/**
 * What a row of a live list reports to the list's owner: a click, a focus change and a key.
 */
public interface LiveFocusListener {

    void onItemClick(View parentList, View item, int position);

    void onItemFocusChanged(View parentList, View item, boolean focus, int position);

    /** Returns true when the key is consumed. */
    boolean onItemKey(int keyCode, KeyEvent event, View itemView, int position);
}
