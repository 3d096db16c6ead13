/*
 * Rebuilds two lists of toggle rows on every show: one row per category under the 频道 root with an
 * id of 0 or more, and one per channel of the manager's live type. A click flips the button's
 * selected state and text and updates the model object (ChannelType.hidden,
 * LiveChannel.mIsFavorite or checked) at once, then writes the change to the store on a worker
 * thread. All data comes from the manager, which is told through refreshMyFav on every dismissal.
 */
package com.brivelia.live.pop;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.CustomChannelStore;
import com.brivelia.live.db.LiveChannel;
import com.xw.app.main.R;

import java.util.ArrayList;

/**
 * 频道设置: hides or shows the categories of 频道 (the server's ones; the built-in ones stay), and
 * for the channels of the playing category sets favourite and hidden-in-this-category. Each
 * change is kept in the {@link CustomChannelStore} at once; on closing, the live screen leaves a
 * category that no longer holds the playing channel.
 */
public class EditChannelPop extends PopupWindow {
    private final Context mContext;
    private final LiveControllerManager mManager;
    private final ViewGroup mTypeRows;
    private final ViewGroup mChannelRows;
    private final TextView mChannelTitle;
    private final CustomChannelStore mStore;

    public EditChannelPop(Context context, LiveControllerManager manager) {
        super(LayoutInflater.from(context).inflate(R.layout.ly_edit_channel_pop, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mContext = context;
        mManager = manager;
        mStore = new CustomChannelStore(context);
        // Color 0 is fully transparent, so only the inflated layout shows.
        setBackgroundDrawable(new ColorDrawable(0));
        mTypeRows = (ViewGroup) getContentView().findViewById(R.id.edit_type_rows);
        mChannelRows = (ViewGroup) getContentView().findViewById(R.id.edit_channel_rows);
        mChannelTitle = (TextView) getContentView().findViewById(R.id.edit_channel_title);
        // Runs on every dismissal, whether or not anything was toggled.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                mManager.refreshMyFav();
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Filling before showing makes each opening reflect the manager's present hidden types and
        // channel flags.
        fill();
        super.showAtLocation(parent, gravity, x, y);
        // Focus lands on the first channel row's hide button, or the first category row's when the
        // live type has no channels; with no rows at all nothing is focused.
        View first = mChannelRows.getChildCount() > 0 ? mChannelRows.getChildAt(0) : mTypeRows.getChildAt(0);
        if (first != null) {
            first.findViewById(R.id.btn_hide).requestFocus();
        }
    }

    private void fill() {
        // Old rows are cleared first because fill runs on every show; without this they would pile
        // up.
        mTypeRows.removeAllViews();
        ArrayList<Integer> hidden = mManager.getHideTypes();
        for (final ChannelType type : mManager.getTypesByRoot("频道")) {
            // Categories with a negative id get no row, so they cannot be hidden from here.
            if (type.id < 0) {
                continue;
            }
            // The flag is reset from the manager's hidden list each time, so a value left on the
            // object from an earlier opening does not show.
            type.hidden = hidden.contains(type.id);
            View row = addRow(mTypeRows, type.name);
            bindToggle((TextView) row.findViewById(R.id.btn_hide), type.hidden, R.string.edit_hide, R.string.edit_hidden,
                    new Toggle() {
                        @Override
                        public void set(final boolean on) {
                            type.hidden = on;
                            // The in-memory flag changes at once; the store write runs on a worker
                            // so a click never waits on storage.
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    mStore.setTypeHidden(type.id, on);
                                }
                            });
                        }
                    });
        }

        mChannelRows.removeAllViews();
        final ChannelType type = mManager.getLiveType();
        // With no live type the title gets an empty name and the channel list stays empty.
        mChannelTitle.setText(mContext.getString(R.string.edit_channel_channels, type == null ? "" : type.name));
        ArrayList<LiveChannel> channels = type == null ? null : mManager.getChannelsByType(type);
        for (int i = 0; channels != null && i < channels.size(); i++) {
            final LiveChannel channel = channels.get(i);
            View row = addRow(mChannelRows, channel.name);
            TextView fav = (TextView) row.findViewById(R.id.btn_fav);
            // Only channel rows make btn_fav visible; category rows leave it as inflated.
            fav.setVisibility(View.VISIBLE);
            bindToggle(fav, channel.mIsFavorite, R.string.edit_fav, R.string.edit_faved, new Toggle() {
                @Override
                public void set(final boolean on) {
                    channel.mIsFavorite = on;
                    ThreadUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            mStore.setFavorite(channel.vid, channel.name, on);
                        }
                    });
                }
            });
            // checked is the hide-in-this-category flag, stored under the type id and the channel
            // vid together.
            bindToggle((TextView) row.findViewById(R.id.btn_hide), channel.checked, R.string.edit_hide, R.string.edit_hidden,
                    new Toggle() {
                        @Override
                        public void set(final boolean on) {
                            channel.checked = on;
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // type is non-null here, since channels, and so this loop,
                                    // exist only when a live type was found.
                                    mStore.setMarked(type.id, channel.vid, on);
                                }
                            });
                        }
                    });
        }
    }

    private View addRow(ViewGroup rows, String name) {
        // Inflating against rows without attaching gives the row that parent's layout params;
        // addView then attaches it once.
        View row = LayoutInflater.from(mContext).inflate(R.layout.ly_edit_channel_item, rows, false);
        ((TextView) row.findViewById(R.id.edit_item_name)).setText(name);
        rows.addView(row);
        return row;
    }

    private interface Toggle {
        void set(boolean on);
    }

    /** A button that flips between its off and on text on OK. */
    private static void bindToggle(final TextView button, boolean on, final int offText, final int onText, final Toggle toggle) {
        // The button's selected state is the on/off value, and the click reads it back instead of
        // keeping its own flag, so text and state cannot drift apart.
        button.setSelected(on);
        button.setText(on ? onText : offText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean now = !button.isSelected();
                button.setSelected(now);
                button.setText(now ? onText : offText);
                toggle.set(now);
            }
        });
    }
}
