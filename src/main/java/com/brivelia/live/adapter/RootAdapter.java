/*
 * Feeds a RecyclerView with rows built from a list of ChannelInfo, each row showing the channel
 * name and an icon looked up by drawable resource name. setData swaps in the list and forces a
 * full rebind. onBindViewHolder goes through bindItem to the holder's bind, which reads the
 * adapter's current list. Rows made in inflateViewHolder pass focus changes and key presses to the
 * LiveFocusListener given to setFocusListener. That listener is read when each event arrives, so
 * it may be set after rows already exist.
 */
package com.brivelia.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelia.dev.common.util.Utils;
import com.brivelia.live.bean.ChannelInfo;
import com.brivelia.live.helper.LiveFocusListener;
import com.xw.app.main.R;

import java.util.ArrayList;

public class RootAdapter extends RecyclerView.Adapter {

    private Context context;
    private int selectedPosition = -1;

    public RootAdapter(final Context context) {
        this.context = context;
    }

    private ArrayList<ChannelInfo> items;
    private LiveFocusListener focusListener;

    public void setFocusListener(LiveFocusListener listener) {
        this.focusListener = listener;
    }

    public void setData(ArrayList<ChannelInfo> items) {
        // The caller's list is kept by reference, and the full notify rebinds every visible row
        // against it.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((RootViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setData, counts as an empty list.
        return items == null ? 0 : items.size();
    }


    public class RootViewHolder extends RecyclerView.ViewHolder {
        ItemViews views = new ItemViews();

        public RootViewHolder(View itemView) {
            super(itemView);
            views.icon = itemView.findViewById(R.id.img_drawable);
            views.title = itemView.findViewById(R.id.txt_textview);
        }

        public void bind(int position) {
            // A position past the end of the current list binds nothing, so the row keeps its
            // earlier contents.
            if (items != null && position <= items.size() - 1) {
                ChannelInfo channelInfo = items.get(position);
                // The icon view carries its ChannelInfo as a tag, even when that entry is null, so
                // code that holds only the view can reach the channel.
                views.icon.setTag(channelInfo);
                if (null != channelInfo) {
                    views.title.setText(channelInfo.name);
                    // the icon is looked up by its drawable resource name
                    int drawId = Utils.getResouceByName("drawable", channelInfo.img);
                    // A result of 0 means no drawable has that name; the icon then keeps whatever
                    // image it already had.
                    if (drawId != 0) {
                        views.icon.setImageResource(drawId);
                    }
                }
            }
        }
    }

    public RootViewHolder inflateViewHolder(final ViewGroup container, final int viewType) {
        final View root = LayoutInflater.from(container.getContext()).inflate(R.layout.ly_item_epg_root, container, false);
        final RootViewHolder holder = new RootViewHolder(root);
        // Tagging the row view with its holder lets the holder be found from the view alone.
        root.setTag(holder);
        // Rows report focus and keys to the panel, with the list as their parent, as the panel's
        // other lists do.
        root.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) {
                    // getAdapterPosition is read when the event fires, so the listener gets the
                    // row's current position after items move, or RecyclerView.NO_POSITION if the
                    // row is not bound.
                    focusListener.onItemFocusChanged(container, v, hasFocus, holder.getAdapterPosition());
                }
            }
        });
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // With no listener the key is not consumed, and normal key handling goes on.
                return focusListener != null && focusListener.onItemKey(keyCode, event, v, holder.getAdapterPosition());
            }
        });
        return holder;
    }


    public class ItemViews {
        ImageView icon;
        TextView title;
    }


    public void bindItem(final RootViewHolder holder, final int position) {
        holder.bind(position);
    }
}
