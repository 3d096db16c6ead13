/*
 * Shows how many self-built channels exist, clears them and adds new ones from a share code typed
 * on a 12-key pad. Pad keys add a digit to mCodeView or delete its last one; submit, or a digit
 * whose append returns true, passes the number to addShareCode. addShareCode looks the code up and
 * saves on a worker thread, then toasts and dismisses on the main thread. Count and clear both go
 * through the CustomChannelListener, so before setListener the count reads 0 and clear only
 * refreshes.
 */
package com.brivelia.live.pop;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.share.CustomNumLayout;
import com.brivelia.live.view.MyGridLayout;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;
import com.zxplayer.base.controller.ControllerManager;

/**
 * The self-built channels: how many there are, clearing them, and adding the channels of a share
 * code typed on the number pad (kept beside the present ones; the live screen reloads them).
 */
public class EditCustomPop extends PopupWindow {
    /** the keys of the pad, in order; then 删除 and 确定 */
    public static final String[] NUMBER_KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    /**
     * Pad indexes 0 to 9 are the digits in NUMBER_KEYS order, so index 9 is "0"; 10 deletes and 11
     * submits.
     */
    public static final int DELETE_POSITION = 10;
    private static final int SUBMIT_POSITION = 11;

    public interface CustomChannelListener {
        int onGetCustomChannelCount();

        boolean onClearCustomChannel();
    }

    /** The pad: 12 keys, four to a row, each tagged with its Integer index; 11 submits. */
    public static class CustomNumAdapter extends BaseAdapter {
        private final Context mContext;
        private View.OnKeyListener mOnKeyListener;

        public CustomNumAdapter(Context context) {
            mContext = context;
        }

        public void setOnKeyListener(View.OnKeyListener listener) {
            mOnKeyListener = listener;
        }

        @Override
        public int getCount() {
            // Ten digits plus delete and submit make 12 keys.
            return NUMBER_KEYS.length + 2;
        }

        @Override
        public Object getItem(int position) {
            if (position < NUMBER_KEYS.length) {
                return NUMBER_KEYS[position];
            }
            // Only indexes 10 and 11 get here; any index but 10 gets the submit label.
            return mContext.getString(position == DELETE_POSITION ? R.string.custom_num_delete : R.string.custom_num_submit);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is made on every call and convertView is never reused, so each key always
            // gets the adapter's current key listener.
            TextView key = (TextView) LayoutInflater.from(mContext).inflate(R.layout.ly_custom_num_key, parent, false);
            key.setText((String) getItem(position));
            // The Integer tag is the position, which lets one shared key listener tell the keys
            // apart.
            key.setTag(position);
            key.setOnKeyListener(mOnKeyListener);
            return key;
        }
    }

    private final Context mContext;
    private final TextView mCountView;
    private final CustomNumLayout mCodeView;
    private CustomChannelListener mListener;

    public EditCustomPop(Context context, ControllerManager manager) {
        super(LayoutInflater.from(context).inflate(R.layout.ly_edit_custom_pop, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mContext = context;
        setBackgroundDrawable(new ColorDrawable(0));
        View content = getContentView();
        mCountView = (TextView) content.findViewById(R.id.edit_custom_count);
        mCodeView = (CustomNumLayout) content.findViewById(R.id.edit_custom_code);
        MyGridLayout pad = (MyGridLayout) content.findViewById(R.id.edit_custom_pad);
        pad.setAdapter(new CustomNumAdapter(context));
        pad.setOnItemClickListener(new MyGridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // && binds before ||, so submit always submits, while a digit's append runs only
                // for positions below 10 and submits only when it returns true.
                if (position == DELETE_POSITION) {
                    mCodeView.deleteLast();
                } else if (position == SUBMIT_POSITION
                        || position < NUMBER_KEYS.length && mCodeView.append(NUMBER_KEYS[position])) {
                    addShareCode(mCodeView.getNumber());
                }
            }
        });
        content.findViewById(R.id.edit_custom_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The Boolean result is not read: the toast shows whenever a listener is set.
                    mListener.onClearCustomChannel();
                    Toast.makeText(mContext, mContext.getString(R.string.edit_custom_cleared)).show();
                }
                // The count is read again even without a listener, and then shows 0.
                refreshCount();
            }
        });
    }

    public void setListener(CustomChannelListener listener) {
        mListener = listener;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Each opening starts with an empty code and a fresh count.
        mCodeView.clear();
        refreshCount();
        super.showAtLocation(parent, gravity, x, y);
        // Focus goes to the pad so the remote's keys reach it at once.
        getContentView().findViewById(R.id.edit_custom_pad).requestFocus();
    }

    private void refreshCount() {
        int count = mListener == null ? 0 : mListener.onGetCustomChannelCount();
        mCountView.setText(mContext.getString(R.string.edit_custom_count, count));
    }

    /** Looks the code up on a worker and keeps its channels beside the present ones. */
    private void addShareCode(final String code) {
        // The code is cleared before the lookup, so the pad is empty again while the worker runs.
        mCodeView.clear();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Lookup and save both run on the worker; a null or empty result counts as an
                // invalid code and nothing is saved.
                String channels = ChannelParser.parseShareCode(code);
                final boolean found = !TextUtils.isEmpty(channels);
                if (found) {
                    ChannelParser.saveCustomChannels(channels, true);
                }
                HttpExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Toast and dismiss need the main thread; only a found code closes the
                        // popup, so after a bad one the pad stays open for another try.
                        Toast.makeText(mContext, mContext.getString(found ? R.string.share_code_saved : R.string.share_code_invalid)).show();
                        if (found) {
                            dismiss();
                        }
                    }
                });
            }
        });
    }
}
