/*
 * Binds one programme to each row of the guide list. The state comes from getPlayState against
 * TimeUtil's clock: the branches treat 1 as coming, 0 as on air and anything else as past. Whether
 * a row is playing comes from the manager's current live programme. If setup never gave a manager,
 * no row counts as playing.
 */
package com.brivelia.live.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.reserve.ReserveManager;
import com.xw.app.main.R;

/**
 * The programmes of a channel's day: start time, title and state. A past programme with a
 * catch-up address reads 回看, the one on air 直播, the one playing 播放中 (in orange); a coming one
 * shows the reservation tag (预约, or 已预约 once reserved).
 */
public class EpgAdapter extends LiveListAdapter<EpgProgram> {
    private static final int COLOR_PLAYING = 0xFFE99401;
    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_PAST = 0xFF999999;

    private LiveControllerManager manager;

    public EpgAdapter(Context context) {
        super(context);
    }

    public void setup(LiveControllerManager manager, LiveMainController.LiveControlListener listener) {
        this.manager = manager;
    }

    @Override
    protected int rowLayout() {
        return R.layout.ly_live_epg_item;
    }

    @Override
    protected void bind(View row, EpgProgram program, int position) {
        ((TextView) row.findViewById(R.id.epg_time)).setText(LiveMainController.formatEpgTime(program, true));
        TextView title = (TextView) row.findViewById(R.id.epg_title);
        title.setText(program.title);
        TextView state = (TextView) row.findViewById(R.id.epg_state);
        ImageView tag = (ImageView) row.findViewById(R.id.programTag);
        int playState = program.getPlayState(TimeUtil.getCurrentTime(context));
        boolean playing = manager != null && program.equals(manager.getLiveEpg());
        // The reservation tag appears only on coming programmes, and those never get a state text.
        tag.setVisibility(playState == 1 ? View.VISIBLE : View.GONE);
        if (playState == 1) {
            // The reservation is looked up by numeric id and start time in seconds; for example, a
            // startTime of 1700000000000 ms is passed as 1700000000.
            tag.setImageResource(ReserveManager.isReserved(context, reserveId(program), program.startTime / 1000)
                    ? R.drawable.ic_live_yiyuyue : R.drawable.ic_live_yuyue);
            state.setText("");
        } else if (playing) {
            state.setText(R.string.epg_state_playing);
        } else if (playState == 0) {
            state.setText(R.string.epg_state_live);
        } else {
            state.setText(TextUtils.isEmpty(program.huiboUrl) ? "" : context.getString(R.string.epg_state_huibo));
        }
        // Only past programmes without a catch-up address are greyed, and the playing colour takes
        // priority over both other colours.
        boolean dim = playState == -1 && TextUtils.isEmpty(program.huiboUrl);
        title.setTextColor(playing ? COLOR_PLAYING : dim ? COLOR_PAST : COLOR_TITLE);
    }

    /** The reservation id of a programme, as the reservation is made (0 when not a number). */
    private static int reserveId(EpgProgram program) {
        try {
            // Any parse failure, including a null id or a number beyond int range, gives 0, so all
            // such programmes share reservation id 0.
            return Integer.parseInt(program.id);
        } catch (Exception e) {
            return 0;
        }
    }
}
