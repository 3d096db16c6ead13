/*
 * Builds a vertical list of rows each time the menu is shown: one row per menu setting the manager
 * currently offers with options, then five fixed entries. Each row holds either a setting key
 * (zero or more) or a negative entry code, and activate branches on that sign. A setting steps its
 * option and calls the matching change method on the manager. An entry hides the menu and asks the
 * manager for another screen. mSelected indexes mRows and wraps at both ends. Keys and taps both
 * end in select and activate, and a row's value is re-read from the manager after every change.
 */
package com.brivelia.player.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.player.setting.ChannelAction;
import com.xw.app.main.R;
import com.zxplayer.base.controller.Controller;

import java.util.ArrayList;

/**
 * The live menu (MENU, a long OK, a tap at the right of the picture). Its rows are the menu
 * settings of the manager (BaseLiveController.getSetting: live source, time-shift source, decoder,
 * picture scale, start-up), each changed at once with Left/Right or OK, then the entries
 * settings, channel manager, contact, feedback and about/upgrade, opened with OK. Up/Down move
 * between rows; BACK is left to the manager, which hides the menu. A setting without options (a
 * channel with no time-shift source) has no row.
 */
public class MenuController extends Controller {

    private static final String TAG = "MenuController";

    /**
     * These codes are negative so they never clash with setting keys, which the row code treats as
     * zero or more.
     */
    private static final int ENTRY_SETTING = -1;
    private static final int ENTRY_CHANNEL_MANAGER = -2;
    private static final int ENTRY_CONTACT = -3;
    private static final int ENTRY_FEEDBACK = -4;
    private static final int ENTRY_ABOUT = -5;

    private final BaseLiveController mManager;

    /** The manager's key of the live source: 4, or 3 in CM builds. */
    private final int mLiveSourceKey;

    private LinearLayout mListView;

    private final ArrayList<Row> mRows = new ArrayList<Row>();

    /**
     * Index into mRows of the highlighted row; select keeps it in range.
     */
    private int mSelected;

    /** An OK pressed afresh while this menu showed, not yet released. */
    private boolean mOkPressed;

    /**
     * One list entry and its inflated view. valueView stays empty for entries.
     */
    private static class Row {
        int key;// a BaseLiveController.SETTING_* key, or an ENTRY_*
        View view;
        TextView valueView;
    }

    public MenuController(Context context, BaseLiveController manager) {
        this(context, manager, "MenuController", BaseLiveController.SETTING_LIVE_SOURCE);
    }

    MenuController(Context context, BaseLiveController manager, String tag, int liveSourceKey) {
        super(context);
        mManager = manager;
        mLiveSourceKey = liveSourceKey;
        setTag(tag);
    }

    @Override
    protected View createView(ViewGroup parent) {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.ly_menu, parent, false);
        mListView = (LinearLayout) root.findViewById(R.id.menu_list);
        return root;
    }

    /** Rebuilds the rows from the manager's current settings, the first row selected. */
    @Override
    public void onShow() {
        // Clears any pending OK, so a press that began before the menu showed cannot trigger a
        // row.
        mOkPressed = false;
        mRows.clear();
        mListView.removeAllViews();
        // The live-source key depends on the constructor used. A setting whose action is missing
        // or has no items gets no row, so row positions shift with what the manager offers.
        int[] settingKeys = {mLiveSourceKey, BaseLiveController.SETTING_TS_SOURCE, BaseLiveController.SETTING_DECODE,
                BaseLiveController.SETTING_SCALE, BaseLiveController.SETTING_START_UP};
        for (int key : settingKeys) {
            ChannelAction action = getAction(key);
            if (action != null && action.getItems().length > 0) {
                addRow(key, action.getTitle());
            }
        }
        addRow(ENTRY_SETTING, getContext().getString(R.string.menu_setting));
        addRow(ENTRY_CHANNEL_MANAGER, getContext().getString(R.string.menu_channel_manager));
        addRow(ENTRY_CONTACT, getContext().getString(R.string.menu_contact));
        addRow(ENTRY_FEEDBACK, getContext().getString(R.string.menu_feedback));
        addRow(ENTRY_ABOUT, getContext().getString(R.string.menu_about));
        // Highlights the first row: a setting if any exists, otherwise the settings entry.
        select(0);
    }

    private ChannelAction getAction(int key) {
        // Anything other than a ChannelAction, including null, counts as no setting.
        Object setting = mManager.getSetting(key);
        return setting instanceof ChannelAction ? (ChannelAction) setting : null;
    }

    private void addRow(int key, String title) {
        final Row row = new Row();
        row.key = key;
        row.view = LayoutInflater.from(getContext()).inflate(R.layout.ly_menu_item, mListView, false);
        ((TextView) row.view.findViewById(R.id.menu_item_title)).setText(title);
        row.valueView = (TextView) row.view.findViewById(R.id.menu_item_value);
        showValue(row);
        // A tap selects its row and activates it with step 1, just as OK does.
        row.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(mRows.indexOf(row));
                activate(row, 1);
            }
        });
        mRows.add(row);
        mListView.addView(row.view);
    }

    private void showValue(Row row) {
        ChannelAction action = row.key >= 0 ? getAction(row.key) : null;
        // A value outside the items shows nothing rather than failing. For example, value 1 of
        // items [A, B] shows "< B >".
        if (action == null || action.getValue() < 0 || action.getValue() >= action.getItems().length) {
            row.valueView.setText("");
        } else {
            row.valueView.setText("< " + action.getItems()[action.getValue()] + " >");
        }
    }

    private void select(int position) {
        if (mRows.isEmpty()) {
            return;
        }
        // Wraps both ways. With 7 rows, Up from 0 gives (-1 + 7) % 7 = 6, and Down from 6 gives 7
        // % 7 = 0. Callers move one row at a time, so position never falls below -size.
        mSelected = (position + mRows.size()) % mRows.size();
        for (int i = 0; i < mRows.size(); i++) {
            mRows.get(i).view.setSelected(i == mSelected);
        }
    }

    /** A setting row steps its option by step and applies it; an entry opens. */
    private void activate(Row row, int step) {
        if (row.key < 0) {
            open(row.key);
            return;
        }
        ChannelAction action = getAction(row.key);
        if (action == null || action.getItems().length == 0) {
            return;
        }
        String[] items = action.getItems();
        // The double modulo keeps negative steps in range. With 3 items and value 0, Left gives
        // ((0 - 1) % 3 + 3) % 3 = 2, and Right from 2 gives 0. A current value of -1 with step 1
        // gives 0.
        int value = ((action.getValue() + step) % items.length + items.length) % items.length;
        LogUtil.i(TAG, action.getTitle() + " -> " + items[value]);
        switch (row.key) {
            case BaseLiveController.SETTING_DECODE:
                // Option n is passed as DECODE_HARD + n.
                mManager.changeDecodeType(BaseLiveController.DECODE_HARD + value);
                break;
            case BaseLiveController.SETTING_SCALE:
                mManager.changeScaleSize(value);
                break;
            case BaseLiveController.SETTING_TS_SOURCE:
                mManager.changeTsSource(value);
                break;
            case BaseLiveController.SETTING_START_UP:
                // Start-up takes the option's text, not its index.
                mManager.changeStartUp(items[value]);
                break;
            default:
                // The live-source row lands here, whichever of the two live-source keys this menu
                // uses.
                mManager.changeLiveQuality(value);
                break;
        }
        // Re-reads the value from the manager, so the row shows what the manager actually holds.
        showValue(row);
    }

    private void open(int entry) {
        hide();
        switch (entry) {
            case ENTRY_SETTING:
                mManager.showSetting("setting_top");
                break;
            case ENTRY_CHANNEL_MANAGER:
                mManager.channelManager("menu");
                break;
            case ENTRY_CONTACT:
                mManager.contact("menu");
                break;
            case ENTRY_FEEDBACK:
                mManager.feedBack("menu");
                break;
            case ENTRY_ABOUT:
                mManager.showSetting(SettingController.TYPE_ABOUT);
                break;
        }
    }

    /** Takes the arrows and OK (both actions, so that the manager never sees half a key). */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) {
                    // Only down actions move the selection, so auto-repeated downs keep moving
                    // while the key is held. The up action is consumed.
                    select(mSelected + (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left/Right on an entry does nothing. A held key steps the option once for each
                // repeat.
                if (down && !mRows.isEmpty() && mRows.get(mSelected).key >= 0) {
                    activate(mRows.get(mSelected), event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only a fresh press, on its release: the rest of the long OK that opened the menu
                // is dropped, and an entry opened does not get the release of the OK that opened it.
                if (down) {
                    // A repeat count above 0 means the key was already held when the menu
                    // appeared, so this press never counts.
                    mOkPressed = event.getRepeatCount() == 0;
                } else if (mOkPressed && !mRows.isEmpty()) {
                    mOkPressed = false;
                    activate(mRows.get(mSelected), 1);
                }
                return true;
        }
        // Other keys, BACK among them, go to the base controller.
        return super.dispatchKeyEvent(event);
    }
}
