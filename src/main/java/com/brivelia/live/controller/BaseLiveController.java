/*
 * Holds the live screen's settings and applies changes to them. initSettings builds the menu
 * entries, loading only the decoder from the preference store. getSetting refreshes the source and
 * start-up entries each time it is read. The change methods write the new choice to the player,
 * the menu entry and the preference store, then call the subclass's abstract switching methods:
 * changeChannel after a decoder change, changeLiveSource after a menu source pick. The subclass
 * must set mChannel before the source entries or changeLiveQuality have any effect.
 */
package com.brivelia.live.controller;

import android.content.Context;
import android.util.SparseArray;

import com.brivelia.dev.common.pref.ScaleUtil;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.db.CustomChannelStore;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.player.notice.NoticeInfo;
import com.brivelia.player.setting.ChannelAction;
import com.zxplayer.base.controller.ControllerManager;

/**
 * The live screen's shared state (current channel, play mode, decoder, scale, source choices)
 * and the menu's API, over the controller registry of ControllerManager. LiveControllerManager
 * is the one subclass; the menu controllers work against this class.
 *
 * mSettings, built by initLiveSetting() (key 4 for the live source) or initCMLiveSetting() (CM
 * builds, key 3 for it). Each entry is a ChannelAction; its items are the option labels and its
 * value the index of the option in use. getSetting(key) hands an entry out with its labels and
 * value brought up to date (null when the build has no such key). The menu changes them so:
 * <pre>
 *   0 SETTING_DECODE          解码方式  硬解/软解/智能, value = decode type - 100     changeDecodeType(100 + value)
 *   1 SETTING_SCALE           画面比例  原始比例/全屏拉伸/16:9/4:3, value = scale code changeScaleSize(value)
 *   2 SETTING_PLAYER          not an entry: getSetting(2) is the channel's playerSetting (LiveControllerManager)
 *   3 SETTING_CM_LIVE_SOURCE  直播源 (CM builds)  one label a source of the channel, value = LiveChannel.sourceIndex
 *   4 SETTING_LIVE_SOURCE     直播源             as key 3;                       both: changeLiveQuality(value)
 *   5 SETTING_TS_SOURCE       时移源  one label a time-shift source, value = LiveChannel.tsIndex changeTsSource(value)
 *   6 SETTING_START_UP        开机进入  上次频道/进入收藏, value 1 = pref enter_live_fav  changeStartUp(label)
 * </pre>
 * A source label is "源N", followed by the quality when the address ends in "$quality".
 * The decoder is kept in the preference store under {@link #KEY_DECODE_TYPE} (default 102, auto),
 * the scale under ScaleUtil.KEY_SCALE_SIZE.
 *
 * showMainController() is declared by WheelEpgController.WheelEpgListener, not here.
 */
public abstract class BaseLiveController extends ControllerManager {

    /**
     * Keys of mSettings; only one of 3 and 4 is present, depending on which init method ran last.
     */
    public static final int SETTING_DECODE = 0;
    public static final int SETTING_SCALE = 1;
    public static final int SETTING_CM_LIVE_SOURCE = 3;
    public static final int SETTING_LIVE_SOURCE = 4;
    public static final int SETTING_TS_SOURCE = 5;
    public static final int SETTING_START_UP = 6;

    /** Decoder types: the player decodes 100 hard or 101 soft; 102 = auto ("soft:" addresses soft). */
    public static final int DECODE_HARD = 100;
    /**
     * Also the default when nothing is stored; with DECODE_HARD as the offset it is menu index 2,
     * the last decode label.
     */
    public static final int DECODE_AUTO = 102;

    public static final String KEY_DECODE_TYPE = "decode_type";

    /**
     * Read only in getSetting here, where true makes the start-up entry's value 1.
     */
    private static final String KEY_ENTER_LIVE_FAV = "enter_live_fav";

    /**
     * In each label array, the index equals the entry's value; for decoders, index = type -
     * DECODE_HARD.
     */
    private static final String[] DECODE_NAMES = {"硬解", "软解", "智能"};
    private static final String[] SCALE_NAMES = {"原始比例", "全屏拉伸", "16:9", "4:3"};
    private static final String[] START_UP_NAMES = {"上次频道", "进入收藏"};

    protected LiveChannel mChannel;// 当前频道
    protected int mPlayerFlag;// 0 直播, 1 回看, 2 时移
    protected int mDecodeType = DECODE_AUTO;// 用户选择的解码方式 100/101/102
    /**
     * initSettings sets it equal to mDecodeType; no other method of this class changes it.
     */
    protected int mPlayerDecoder = DECODE_AUTO;// 下次播放用的解码方式
    protected boolean isChangeDecode;// 切换解码后重播
    protected boolean isAutoChangeSource;
    protected boolean mIsCancelTimer;
    /**
     * Set to true together with mLastLiveQualityUrl and mLastLiveQuality in changeLiveQuality;
     * this class never clears it.
     */
    protected boolean mIsSaveLastLiveQuality;// 用户在菜单里选了清晰度/源
    protected String mLastLiveQuality;
    protected String mLastLiveQualityUrl;
    protected String mUmengChannel;
    /**
     * initSettings uses this field as the scale entry's value rather than the stored preference,
     * so it must be set first; left at 0, the first scale label shows.
     */
    protected int mScaleSize;
    protected CustomChannelStore mRecodeHelper;
    /**
     * Empty until an init method runs, so getSetting returns null for every key before then.
     */
    protected SparseArray<ChannelAction> mSettings = new SparseArray<>();

    public BaseLiveController(Context context) {
        super(context);
    }

    public void initLiveSetting() {
        initSettings(SETTING_LIVE_SOURCE);
    }

    public void initCMLiveSetting() {
        initSettings(SETTING_CM_LIVE_SOURCE);
    }

    /**
     * Example: a stored decode type of 101 gives mDecodeType 101 and decode entry value 1. The
     * source entries start with no labels and value 0 until getSetting fills them from the
     * channel.
     */
    private void initSettings(int liveSourceKey) {
        mDecodeType = PreferenceUtil.getInt(KEY_DECODE_TYPE, DECODE_AUTO);
        mPlayerDecoder = mDecodeType;
        // A fresh array drops any earlier entries, so calling both init methods leaves only the
        // later source key.
        mSettings = new SparseArray<>();
        putSetting(SETTING_DECODE, "解码方式", DECODE_NAMES, mDecodeType - DECODE_HARD);
        putSetting(SETTING_SCALE, "画面比例", SCALE_NAMES, mScaleSize);
        // null labels: the real ones come from the current channel in getSetting.
        putSetting(liveSourceKey, "直播源", null, 0);
        putSetting(SETTING_TS_SOURCE, "时移源", null, 0);
        putSetting(SETTING_START_UP, "开机进入", START_UP_NAMES, 0);
    }

    /**
     * An earlier entry under the same key is replaced.
     */
    private void putSetting(int key, String title, String[] items, int value) {
        ChannelAction action = new ChannelAction(key, title, value);
        action.setItems(items);
        mSettings.put(key, action);
    }

    /** The menu entry under key (a ChannelAction, see the class comment), or null. */
    public Object getSetting(int key) {
        ChannelAction action = mSettings.get(key);
        if (action == null) {
            return null;
        }
        // The decode and scale entries are returned as stored, because their change methods keep
        // them current. The source entries are rebuilt from mChannel on each read, so they follow
        // channel switches without a new init. With no channel, they keep their previous labels
        // and value.
        switch (key) {
            case SETTING_CM_LIVE_SOURCE:
            case SETTING_LIVE_SOURCE:
                if (mChannel != null) {
                    action.setItems(sourceNames(mChannel.sources));
                    action.setValue(mChannel.sourceIndex);
                }
                break;
            case SETTING_TS_SOURCE:
                if (mChannel != null) {
                    action.setItems(sourceNames(mChannel.tsSources));
                    action.setValue(mChannel.tsIndex);
                }
                break;
            case SETTING_START_UP:
                action.setValue(PreferenceUtil.getBoolean(KEY_ENTER_LIVE_FAV, false) ? 1 : 0);
                break;
        }
        return action;
    }

    /**
     * Example: {"a$HD", "b"} gives "源1 HD" and "源2". A null array gives no labels, so the entry
     * offers no options.
     */
    private static String[] sourceNames(String[] sources) {
        if (sources == null) {
            return new String[0];
        }
        String[] names = new String[sources.length];
        for (int i = 0; i < sources.length; i++) {
            String quality = qualityOf(sources[i]);
            names[i] = "源" + (i + 1) + (quality.isEmpty() ? "" : " " + quality);
        }
        return names;
    }

    /** The quality label of a source ("url$高清" → "高清"), "" when it has none. */
    private static String qualityOf(String source) {
        // Only the text after the last '$' counts: "a$b$c" gives "c". A trailing '$' gives "", the
        // same as no quality.
        int at = source == null ? -1 : source.lastIndexOf('$');
        return at < 0 ? "" : source.substring(at + 1);
    }

    /**
     * The user's choice of a live source in the menu: remembered as the channel's quality (saved
     * once it plays) and played.
     */
    public String changeLiveQuality(int index) {
        // With no channel or an index out of range, nothing is remembered or played and "" is
        // returned.
        if (mChannel == null || mChannel.sources == null || index < 0 || index >= mChannel.sources.length) {
            return "";
        }
        // The choice is recorded before playing, and countChange is false, so menu picks are not
        // counted against the sources.
        mLastLiveQualityUrl = mChannel.sources[index];
        mLastLiveQuality = qualityOf(mLastLiveQualityUrl);
        mIsSaveLastLiveQuality = true;
        return changeLiveSource(index, false);
    }

    /** 100 hard, 101 soft, 102 auto: kept, shown in the menu and the channel played again with it. */
    public void changeDecodeType(int type) {
        // Steps run in this order: field, player, menu value, preference, replay. Example: type
        // 101 sets the entry value to 1. The type is not range-checked.
        mDecodeType = type;
        setDecodeType(type);
        ChannelAction action = mSettings.get(SETTING_DECODE);
        if (action != null) {
            action.setValue(type - DECODE_HARD);
        }
        PreferenceUtil.putInt(KEY_DECODE_TYPE, type);
        // Set before changeChannel runs, so it is already true during the replay; it is not
        // cleared here.
        isChangeDecode = true;
        // mChannel is passed as it is, including null.
        changeChannel(mChannel, false);
    }

    /** Applies a decoder to the player. */
    protected void setDecodeType(int type) {
        // With no player, the call is skipped; the field and the preference still hold the choice.
        if (getVideoPlayer() != null) {
            getVideoPlayer().setDecodeType(type);
        }
    }

    /**
     * size is both the scale code and the menu index, so 2 selects the third label. The order is
     * field, player, preference, menu.
     */
    public void changeScaleSize(int size) {
        mScaleSize = size;
        if (getVideoPlayer() != null) {
            getVideoPlayer().changeScale(size);
        }
        // Stored here, but initSettings takes the scale from mScaleSize, not from this preference.
        PreferenceUtil.putInt(ScaleUtil.KEY_SCALE_SIZE, size);
        ChannelAction action = mSettings.get(SETTING_SCALE);
        if (action != null) {
            action.setValue(size);
        }
    }

    public void setIsCancelTimer(boolean value) {
        mIsCancelTimer = value;
    }

    public void showLiveToast(Context context, String text) {
        Toast.makeText(context, text).show();
    }

    /** Called after each play starts; watches it in a subclass. */
    public void checkPlayerState() {
    }

    public abstract void changeChannel(LiveChannel channel, boolean withDelay);

    /**
     * Plays live source index of the current channel; countChange = counted against the channel's
     * sources (automatic and source-key changes; the menu passes false). Returns the address.
     */
    public abstract String changeLiveSource(int index, boolean countChange);

    public abstract void changeTsSource(int index);

    /** Time-shift play shiftMs behind live. */
    public abstract void changeTsPlay(int shiftMs);

    /**
     * Takes the chosen start-up label, not its index.
     */
    public abstract String changeStartUp(String startType);

    // Transport of the catch-up seek bar.

    public abstract boolean seekTo(int ms);

    public abstract void executePlay();

    public abstract void executePause();

    public abstract long getDuration();

    public abstract long getPosition();

    // Menu entries.

    public abstract void showSetting(String type);

    public abstract void contact(String type);

    public abstract void channelManager(String type);

    public abstract void feedBack(String type);

    // Banner ads and notices over the player.

    public abstract void showAds(String position);

    public abstract void showNotice(NoticeInfo info);

    public abstract void hideBanAndNotice();
}
