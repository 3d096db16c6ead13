/*
 * A Controller whose view holds five fixed rows. They are filled from a channel list that the
 * listener supplies on each show. onShow reads the list and the current channel; step and choose
 * move mIndex, redraw the rows through render, and report the channel to the listener. render
 * takes each row's programme on air from EpgManager. setControl must run before the controller is
 * shown, or it hides at once.
 */
package com.brivelia.live.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.epg.EpgManager;
import com.xw.app.main.R;
import com.zxplayer.base.controller.Controller;
import com.zxplayer.base.controller.ControllerManager;

import java.util.ArrayList;

/**
 * The channel wheel, shown on Up/Down when they do not change the channel at once: the channels
 * of the playing type around the chosen one, each with its programme on air. It opens one step
 * on in the direction of the key that opened it; Up and Down move on (Up = the row above). Every
 * step switches to the chosen channel, so the picture follows the wheel; the manager's timeout
 * after the last key only closes it (the EPG window follows 100 ms later). OK opens the channel
 * list.
 */
public class WheelEpgController extends Controller {
    /**
     * Odd, so ROWS / 2 = 2 is the middle, selected row.
     */
    private static final int ROWS = 5;

    public interface WheelEpgListener {
        /** DPAD_UP or DPAD_DOWN that opened the wheel, -1 for none */
        int getKeyCode();

        LiveChannel getLiveChannel();

        /** the visible channels of the playing type, null for none */
        ArrayList<LiveChannel> getLiveChannels();

        void onChangeLiveChannel(LiveChannel channel);

        void showMainController();
    }

    private final Context mContext;
    private WheelEpgListener mListener;
    /**
     * Taken in onShow and not refreshed until the next show.
     */
    private ArrayList<LiveChannel> mChannels;
    private int mIndex;
    private final View[] mRows = new View[ROWS];

    public WheelEpgController(Context context, ControllerManager manager) {
        super(context);
        mContext = context;
        setTag("wheelEpgController");
    }

    public void setControl(WheelEpgListener listener) {
        mListener = listener;
    }

    @Override
    protected View createView(ViewGroup parent) {
        // mRows is filled only here; render relies on createView having run.
        View view = LayoutInflater.from(mContext).inflate(R.layout.ly_wheel_epg, parent, false);
        ViewGroup list = (ViewGroup) view.findViewById(R.id.wheel_rows);
        for (int i = 0; i < ROWS; i++) {
            mRows[i] = LayoutInflater.from(mContext).inflate(R.layout.ly_wheel_epg_row, list, false);
            // The selected row never moves; only the row contents change.
            mRows[i].setSelected(i == ROWS / 2);
            list.addView(mRows[i]);
        }
        return view;
    }

    @Override
    public void onShow() {
        mChannels = mListener == null ? null : mListener.getLiveChannels();
        // With no list or an empty one, the wheel closes at once.
        if (mChannels == null || mChannels.isEmpty()) {
            hide();
            return;
        }
        // Gives -1 when the playing channel is not in the list.
        mIndex = mChannels.indexOf(mListener.getLiveChannel());
        int key = mListener.getKeyCode();
        // A channel outside the list falls back to the first channel, which is switched to at
        // once.
        if (mIndex < 0) {
            mIndex = 0;
            choose();
        } else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The key that opened the wheel also moves it one step and switches channel.
            step(key);
        } else {
            // Any other opening only draws around the current channel, without switching.
            render();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Only ACTION_DOWN steps, so a held key keeps turning the wheel; key-up events are
            // consumed too.
            if (event.getAction() == KeyEvent.ACTION_DOWN && mChannels != null && !mChannels.isEmpty()) {
                step(key);
            }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            // OK acts on release; its press is consumed without effect.
            if (event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
                hide();
                mListener.showMainController();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** One channel up or down, round the ends. */
    private void step(int key) {
        int count = mChannels.size();
        // Adding count keeps the result non-negative. Example: count 10 at index 0, Up gives (0 -
        // 1 + 10) % 10 = 9.
        mIndex = (mIndex + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1) + count) % count;
        choose();
    }

    private void choose() {
        render();
        // The listener is called after the rows are drawn.
        mListener.onChangeLiveChannel(mChannels.get(mIndex));
    }

    /** The chosen channel in the middle row; a short list is not repeated round its ends. */
    private void render() {
        int count = mChannels.size();
        EpgManager epg = EpgManager.getInstance(mContext, null);
        for (int i = 0; i < ROWS; i++) {
            // Example: mIndex 0 in 10 channels shows 8, 9, 0, 1, 2. With 3 channels at index 0,
            // rows 0 and 1 are hidden and rows 2 to 4 show 0, 1, 2.
            int index = mIndex + i - ROWS / 2;
            if (count >= ROWS) {
                index = (index + count) % count;
            } else if (index < 0 || index >= count) {
                mRows[i].setVisibility(View.INVISIBLE);
                continue;
            }
            LiveChannel channel = mChannels.get(index);
            EpgProgram program = epg.getCurrentEpg(channel);
            mRows[i].setVisibility(View.VISIBLE);
            ((TextView) mRows[i].findViewById(R.id.wheel_channel)).setText(
                    (channel.mNum >= 0 ? channel.mNum + "  " : "") + channel.name);
            ((TextView) mRows[i].findViewById(R.id.wheel_program)).setText(program == null ? "" : program.title);
        }
    }
}
