/*
 * A two-button dialog that reports which button was pressed as a boolean and then closes itself.
 */
package com.brivelia.live.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xw.app.main.R;

/**
 * Asks, when self-built channels exist already, whether to keep them beside the new ones or to
 * replace them; the answer goes to the {@link CallBack} and the dialog closes.
 */
public class ChooseCustomDialog extends Dialog implements View.OnClickListener {

    public interface CallBack {
        void onclick(boolean keepOld);
    }

    private CallBack mCallBack;

    public ChooseCustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_custom);
        findViewById(R.id.choose_keep).setOnClickListener(this);
        findViewById(R.id.choose_replace).setOnClickListener(this);
        // Keep has the default focus, so a bare OK press keeps the existing channels.
        findViewById(R.id.choose_keep).requestFocus();
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs. Any view other than the keep button
        // counts as replace.
        dismiss();
        if (mCallBack != null) {
            mCallBack.onclick(v.getId() == R.id.choose_keep);
        }
    }
}
