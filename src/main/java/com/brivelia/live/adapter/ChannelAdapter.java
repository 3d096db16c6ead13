/*
 * Binds one channel to each row of the channel list. Number visibility and the playing-channel
 * colour come from the LiveControlListener, and the programme line comes from the manager's cached
 * guide. Call setup before rows are bound; until then numbers are hidden, every name is white and
 * the programme line stays empty.
 */
package com.brivelia.live.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.xw.app.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The channels of a category: number (when the setting shows numbers), name (the playing channel
 * in orange) and the programme on air, in a text tagged with the channel's vid so that it can be
 * filled in when the programme guide arrives (asked for here when not there yet).
 */
public class ChannelAdapter extends LiveListAdapter<LiveChannel> {
    private static final int COLOR_PLAYING = 0xFFE99401;
    private static final int COLOR_NAME = 0xFFFFFFFF;

    private LiveControllerManager manager;
    private LiveMainController.LiveControlListener listener;

    public ChannelAdapter(Context context) {
        super(context);
    }

    public void setup(LiveControllerManager manager, LiveMainController.LiveControlListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    protected int rowLayout() {
        return R.layout.ly_live_channel_item;
    }

    @Override
    protected void bind(View row, LiveChannel channel, int position) {
        TextView num = (TextView) row.findViewById(R.id.channel_num);
        // A negative channel number hides the number even when the setting shows numbers; the text
        // is still set so the row stays consistent.
        boolean showNum = listener != null && listener.isShowChannelNo() && channel.mNum >= 0;
        num.setVisibility(showNum ? View.VISIBLE : View.GONE);
        num.setText(String.valueOf(channel.mNum));
        TextView name = (TextView) row.findViewById(R.id.channel_name);
        name.setText(channel.name);
        name.setTextColor(listener != null && channel.equals(listener.getLiveChannel()) ? COLOR_PLAYING : COLOR_NAME);
        TextView program = (TextView) row.findViewById(R.id.channel_program);
        // Set on every bind because a recycled row still carries the vid of its previous channel.
        program.setTag(channel.vid);
        EpgProgram current = manager == null ? null : manager.peekCurrentEpg(channel);
        program.setText(current == null ? "" : current.title);
        // A request is made only for channels flagged hasEpg with nothing cached yet. The date key
        // is the current day as yyyyMMdd, taken from TimeUtil's clock.
        if (current == null && manager != null && channel.hasEpg) {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(TimeUtil.getCurrentTime(context)));
            manager.requestEpgInfo(channel, today);
        }
    }
}
