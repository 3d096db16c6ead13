/*
 * Shows a message and an optional tip in a PopupWindow that fades out on dismissPop. The flag set
 * by setNoticeFlag decides focus, and so whether the pop's key listener sees keys. It must be set
 * before setNoticeMessage for the default tip to follow it, and before showing for the focus to
 * apply. The notice object is any value callers attach and read back; the pop itself never reads
 * it.
 */
package com.brivelia.dev.common.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xw.app.main.R;

/**
 * A notice over the live picture. Flag 0 is a notice the user can act on (a recommended
 * programme): the pop takes the keys, OK dismisses it and calls {@link INoticeControl#onNoticeClick()},
 * any other key dismisses it and goes on to the activity. Other flags (4: upgrade progress) only
 * inform and leave the keys to the activity.
 */
public class NoticePop extends PopupWindow {
    private static final int FLAG_ACTION = 0;
    private static final long DISMISS_DURATION = 300;

    public interface INoticeControl {
        void onNoticeClick();
    }

    private final Activity mActivity;
    private final TextView mMessageView;
    private final TextView mTipView;
    private INoticeControl mControl;
    /**
     * The flag is -1 until setNoticeFlag is called, so no OK tip is given by default.
     */
    private int mFlag = -1;
    private boolean mDismissAnimation = true;
    private Object mNoticeObject;

    public NoticePop(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.ly_notice_pop, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mActivity = activity;
        View content = getContentView();
        mMessageView = (TextView) content.findViewById(R.id.notice_message);
        mTipView = (TextView) content.findViewById(R.id.notice_tip);
        // The content view must be focusable to receive the key events handled below.
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // OK is consumed on both key down and key up but acts only on up, so one press
                // dismisses the pop and clicks once.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dismissPop();
                        if (mControl != null) {
                            mControl.onNoticeClick();
                        }
                    }
                    return true;
                }
                // Every event of any other key, down and up, dismisses the pop and is forwarded.
                // The activity's result decides whether the event counts as handled.
                dismissPop();
                return mActivity.dispatchKeyEvent(event);
            }
        });
    }

    /** The one that acts when OK is pressed on a flag-0 notice. */
    public void setNoticeControl(INoticeControl control) {
        mControl = control;
    }

    public void setNoticeFlag(int flag) {
        mFlag = flag;
        // PopupWindow applies a focus change on the next show or update, so this call belongs
        // before showAtLocation.
        setFocusable(flag == FLAG_ACTION);
    }

    /** Whether {@link #dismissPop()} fades the notice out or closes it at once. */
    public void setDismissAnimation(boolean animation) {
        mDismissAnimation = animation;
    }

    public void setNoticeMessage(String message) {
        setNoticeMessage(message, null);
    }

    /** The tip under the message; null gives the OK tip on a flag-0 notice and none otherwise. */
    public void setNoticeMessage(String message, String tip) {
        mMessageView.setText(message);
        // The default tip is chosen here from the current flag, so a flag set afterwards doesn't
        // change it.
        if (tip == null && mFlag == FLAG_ACTION) {
            tip = mActivity.getString(R.string.notice_ok_tip);
        }
        mTipView.setText(tip);
        mTipView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    public void setNoticeObject(Object object) {
        mNoticeObject = object;
    }

    public Object getNoticeObject() {
        return mNoticeObject;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Stops a fade still running from dismissPop and restores full opacity, so a re-shown
        // notice isn't left faded. A cancelled animation does not run its end action, so the old
        // dismiss won't fire.
        getContentView().animate().cancel();
        getContentView().setAlpha(1f);
        super.showAtLocation(parent, gravity, x, y);
        if (isFocusable()) {
            // A focusable pop takes focus at once so the first key reaches its listener.
            getContentView().requestFocus();
        }
    }

    public void dismissPop() {
        // Without animation, or when the pop is already hidden, it closes at once.
        if (!mDismissAnimation || !isShowing()) {
            dismiss();
            return;
        }
        getContentView().animate().alpha(0f).setDuration(DISMISS_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
                // Alpha is reset after closing so the next show starts opaque.
                getContentView().setAlpha(1f);
            }
        });
    }
}
