/*
 * A RecommendDialog whose recommended channel plays through VstLiveActivity.playChannel and which
 * reports closes to one optional listener. The dismiss listener set here fires for every dismiss,
 * including those RecommendDialog makes after a click or on 继续观看.
 */
package com.brivelia.live.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.brivelia.live.VstLiveActivity;
import com.brivelia.live.bean.ExitInfo;
import com.xw.app.main.R;

/**
 * The exit dialog of the live screen: a recommendation from the live service (or the quit ad in
 * {@link #getContainer()}), "继续观看", and BACK to leave (VstLiveActivity.handleBackPress: twice
 * within 1.5 s). The listener hears when it closes, to rotate the recommendation.
 */
public class ExitDialog extends RecommendDialog {

    public interface ExitDialogListener {
        void onDismiss();
    }

    private ExitDialogListener mListener;

    public ExitDialog(Context context, ExitInfo exitInfo) {
        super(context, exitInfo, R.string.exit_heading);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // mListener is read when the dialog closes, so a listener set after construction
                // is still heard; null means nobody is told.
                if (mListener != null) {
                    mListener.onDismiss();
                }
            }
        });
    }

    public void setListener(ExitDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void playChannel(String channelVid) {
        // With any other host, nothing plays.
        if (mHost instanceof VstLiveActivity) {
            ((VstLiveActivity) mHost).playChannel(channelVid);
        }
    }
}
