/*
 * The same recommendation dialog with the shop heading; its channel click goes through
 * VstLiveActivity.playChannelFromShop.
 */
package com.brivelia.live.dialog;

import android.content.Context;

import com.brivelia.live.VstLiveActivity;
import com.brivelia.live.bean.ExitInfo;
import com.xw.app.main.R;

/**
 * The exit dialog of the CM build: its shopping recommendation plays the shop channel
 * (VstLiveActivity.playChannelFromShop); BACK leaves as in {@link ExitDialog}.
 */
public class ShopDialog extends RecommendDialog {

    public ShopDialog(Context context, ExitInfo exitInfo) {
        super(context, exitInfo, R.string.shop_heading);
    }

    @Override
    protected void playChannel(String channelVid) {
        // With any other host, the click only closes the dialog, because the poster click
        // dismisses before calling this.
        if (mHost instanceof VstLiveActivity) {
            ((VstLiveActivity) mHost).playChannelFromShop(channelVid);
        }
    }
}
