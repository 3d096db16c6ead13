/*
 * Passes every extra of a received broadcast to the listener, which is given null when the intent
 * carries none. onReceive does no filtering of its own, so which broadcasts arrive depends on the
 * filter it is registered with.
 */
package com.brivelia.dev.common.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the update info that UpgradeTask broadcasts (registered for its action) to the listener.
 */
public class UpgradeReceiverBiz extends BroadcastReceiver {
    private final UpgradeListener mListener;

    public interface UpgradeListener {
        void onAboutBundle(android.os.Bundle bundle);
    }

    public UpgradeReceiverBiz(UpgradeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onAboutBundle(intent.getExtras());
    }
}
