/*
 * Base adapter for the panel's lists. Subclasses supply a row layout and a bind method, and this
 * class inflates rows and connects their click, focus and key listeners to one shared
 * LiveFocusListener. Selection is kept in two separate fields: selectedPosition marks rows as they
 * are bound, and selectedView marks a row already on screen. The two are set independently.
 */
package com.brivelia.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivelia.live.helper.LiveFocusListener;

import java.util.ArrayList;

/**
 * What the four lists of the channel panel share: the items, the selected position (-1 none) and
 * row, and rows that report clicks, focus and keys to a {@link LiveFocusListener}, with the list
 * as their parent.
 */
public abstract class LiveListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    private ArrayList<T> items;
    /**
     * Matches no position, so no bound row is marked selected until a position is set.
     */
    private int selectedPosition = -1;
    private View selectedView;
    private LiveFocusListener focusListener;

    LiveListAdapter(Context context) {
        this.context = context;
    }

    /** The row layout. */
    protected abstract int rowLayout();

    /** Fills a row with its item. */
    protected abstract void bind(View row, T item, int position);

    /** The item at a position, null for a position outside the list. */
    public T getItem(int position) {
        // Negative or out-of-range indices, and a list that has not been set, all give null
        // instead of an exception.
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stored; rows already on screen keep their state until they are rebound or
     * setSelectedView is called.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /** New items (null empties the list). */
    public void setData(ArrayList<T> items) {
        // The list is kept by reference, not copied, so later changes to it need another notify
        // call.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setFocusListener(LiveFocusListener listener) {
        focusListener = listener;
    }

    /** Marks the row of the selection, which stays marked while the focus is elsewhere. */
    public void setSelectedView(View view) {
        // Clears the previous row first so only one row is marked; passing null just clears it.
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        if (view != null) {
            view.setSelected(true);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        View row = LayoutInflater.from(context).inflate(rowLayout(), parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusListener != null) {
                    // getAdapterPosition is read when the event happens, so it follows moves and
                    // can be NO_POSITION (-1) for a row that is being removed.
                    focusListener.onItemClick(parent, v, holder.getAdapterPosition());
                }
            }
        });
        // Both gaining and losing focus are reported, along with the list as the parent.
        row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) {
                    focusListener.onItemFocusChanged(parent, v, hasFocus, holder.getAdapterPosition());
                }
            }
        });
        row.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Without a listener, keys are not consumed and go on to the default handling.
                return focusListener != null && focusListener.onItemKey(keyCode, event, v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set on every bind because a recycled row keeps the selected state of its previous item.
        holder.itemView.setSelected(position == selectedPosition);
        bind(holder.itemView, getItem(position), position);
    }
}
