/*
 * Binds category rows with a name and a count badge. Only the category whose id is CUSTOM_TYPE_ID
 * asks the CountProvider. Every other row shows no badge, and neither does that one when there is
 * no provider or the count is 0.
 */
package com.brivelia.live.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivelia.live.db.ChannelType;
import com.xw.app.main.R;

/**
 * The categories of the channel panel; the self-built category shows how many channels it has.
 */
public class TypeAdapter extends LiveListAdapter<ChannelType> {
    /** the id of LiveControllerManager.CUSTOM_TYPE (自建频道) */
    private static final int CUSTOM_TYPE_ID = -100;

    /**
     * Asked for the self-built channel count each time that row is bound, so a new count appears
     * only after the row is rebound.
     */
    public interface CountProvider {
        int getCustomCount();
    }

    private CountProvider countProvider;

    public TypeAdapter(Context context) {
        super(context);
    }

    public void setCountProvider(CountProvider provider) {
        countProvider = provider;
    }

    @Override
    protected int rowLayout() {
        return R.layout.ly_live_type_item;
    }

    @Override
    protected void bind(View row, ChannelType type, int position) {
        ((TextView) row.findViewById(R.id.type_name)).setText(type.name);
        int count = type.id == CUSTOM_TYPE_ID && countProvider != null ? countProvider.getCustomCount() : 0;
        TextView badge = (TextView) row.findViewById(R.id.type_count);
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
