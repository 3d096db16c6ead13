package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import com.stats.DailyTask;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.dtv.DtvHelper;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelComparator;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.playback.huibo.HuiboInfo;
import com.brivelia.live.pop.EditChannelPop;
import com.brivelia.live.pop.EditCustomPop;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.player.controller.MenuController;
import com.brivelia.player.controller.SeekController;
import com.brivelia.player.parse.ChannelParser;
import com.zxplayer.base.listener.PlayerListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl, NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {

    private static final String TAG;

    public static final ChannelType ALL_TYPE;
    public static final ChannelType FAV_TYPE;
    public static final ChannelType HOT_TYPE;
    public static final ChannelType CITY_TYPE;
    public static final ChannelType CUSTOM_TYPE;
    public static final ChannelType DTV_TYPE;

    private Bundle mBundle;
    private long mControllerShowTime;
    private DtvHelper mDTVHelper;
    private MenuController mMenuController;
    private Context mContext = null;
    private SeekController mSeekController = null;

    private ArrayList<LiveChannel> mAllChannels = new ArrayList<>();
    private ArrayList<LiveChannel> mHideChannels = new ArrayList<>();
    private ArrayList<ChannelType> mAllTypes = new ArrayList<>();
    private ArrayList<String> mHotChannelVid = new ArrayList<>();

    private ChannelType mType = ALL_TYPE;
    private String mAreaName = null;

    public HuiboInfo mHuibo = null;

    private EditChannelPop mEditChannelPop = null;
    private EditCustomPop mEditCustomPop = null;

    private boolean isShowChannelNo = false;
    private boolean isInitPlayer = false;

    private boolean mIsShowPopupAd = true;

    private String mArea = null;

    private ViewGroup mAnchorView = null;

    private int mCustomChannelCount = -1;

    private String mLastAnalyticTypeName = null;

    private VstLiveActivity mVstLivePlayer;

    class HideAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.HideADReceiver".equals(intent.getAction())
                ) {
                // Turns ads off for this session and hides the current dynamic ad if one is
                // loaded.
                isShowAds = false;
                if (mDynamicAdsManager != null && mDynamicAdsInfo != null) {
                    mDynamicAdsManager.setVisible(mDynamicAdsInfo, false);
                }
            }
        }
    }

    class ShowAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.ShowADReceiver".equals(intent.getAction())) {
                updateAdData(intent.getExtras());
            }
        }
    }

    class TimeShiftUrlTask implements Runnable {

        private String url = null;
        private int timeOffset;

        public TimeShiftUrlTask(String url, int timeOffset) {
            this.url = url;
            this.timeOffset = timeOffset;

        }

        @Override
        public void run() {
            // Shift start is TimeUtil.now minus the offset in the same unit: now 1000 with offset
            // 300 gives 700. The resulting URL is passed to the handler as message 25.
            long ts = TimeUtil.now(mContext) - this.timeOffset;
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url, ts);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);
            mHandler.sendMessage(mHandler.obtainMessage(25, finalUrl));
        }
    }

    private void playBackToLive() {
        LogUtil.i(TAG, "mChannel = " + mChannel.name + ",回看无法播放，返回直播");
        showLiveToast(mContext, mContext.getString(com.xw.app.main.R.string.huikan_error));
        changeChannel(mChannel,false);
    }

    public void showSeting() {
        if (mMenuController != null) mMenuController.hide();
        showMenuController();
    }

    public String getSourceQuality(String targetUrl) {

        if (TextUtils.isEmpty(targetUrl))
            return "";
        if(targetUrl.contains("$")) {
            // Only "url$quality" with exactly two parts yields a quality: "a$HD" gives "HD", while
            // "a$b$c" gives "".
            String temp[] = targetUrl.split("\\$");
            if (temp.length == 2) {
                return temp[1];
            }
        }
        return "";
    }

    public boolean isLive() {
        return mPlayerFlag == 0;
    }

    public boolean seek(int time) {
        // Seeking works only in playback mode (flag 1) and is relative: the current position plus
        // time.
        if (mPlayerFlag == 1) {
            if (mHuibo != null && getVideoPlayer() != null) {
                return mHuibo.seekTo(getVideoPlayer().getPosition() + time, getVideoPlayer(), mHandler);
            }
        }
        return false;
    }

    @Override
    public void hide(String from) {
        LogUtil.i(TAG, "hide-->");
        super.hide(from);
        //控制器显示超过200毫秒后再隐藏时，才恢复弹出广告
        if (System.currentTimeMillis() - mControllerShowTime > 200) {
            mIsShowPopupAd = true;
            LogUtil.i(TAG, "popupmsg -- mIsShowPopupAd = hide---= " + mIsShowPopupAd);
            mHandler.sendMessage(mHandler.obtainMessage(75, true));
            PopupAdManager.getInstance(mContext).refreshFocus();
        }
    }

    @Override
    public void show(String name, int second) {
        super.show(name, second);
        LogUtil.i(TAG, "show-->");
        // Records the show time that hide() compares against its 200 ms threshold.
        mControllerShowTime = System.currentTimeMillis();
        mIsShowPopupAd = false;
        LogUtil.i(TAG, "popupmsg -- mIsShowPopupAd = show---= " + mIsShowPopupAd);
        mHandler.sendMessage(mHandler.obtainMessage(75, false));
    }

    private void removeAndSendMessagesDelayed(int what, long delayMillis) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    private void removeAndSendMessages(int what) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessage(what);
    }

    public void vuiPlay() {
        // Flag 0 is live mode. In playback mode, a visible seek controller resumes instead of
        // starting a new play.
        if (mPlayerFlag != 0) {
            if (isShowing("seekController"))
                mSeekController.resume();
            else
                executePlay();
        } else {
            executePlay();
        }
    }

    public void vuiPause() {
        if (mPlayerFlag != 0) {
            // The seek controller is shown first so the pause happens on a visible controller.
            if (!isShowing("seekController"))
                show("seekController");
            mSeekController.pause();
        } else {
            executePause();
        }
    }

    @Override
    public void setArguments(Bundle extras) {
        super.setArguments(extras);
        mBundle = extras;

        // Before the player is set up, the bundle is only stored and initArgs is not called.
        if (isInitPlayer) initArgs();
    }


    @Override
    public String changeStartUp(String startType) {
        // Only "进入收藏" stores true; any other start type stores false.
        PreferenceUtil.putBoolean("enter_live_fav", "进入收藏".equals(startType));
        return null;
    }

    private boolean mLiveMainShowing = false;

    @Override
    public void onShow() {
        mLiveMainShowing = true;
        // Any queued message 31 is dropped first so only one is pending.
        removeAndSendMessages(31);
        LogUtil.i(TAG, "showPopupAd---HIDE_EPG_WINDOW");
    }

    @Override
    public void onDismiss() {
        mLiveMainShowing = false;
    }

    @Override
    public void onEditLiveFav() {
        Log.d("sean", "onEditLiveFav");
        hide("liveMainController");
        if (mEditChannelPop == null)
            mEditChannelPop = new EditChannelPop(mContext, this);
        // showAtLocation needs an attached window; without a window token the popup is not shown.
        if (mEditChannelPop != null && mAnchorView != null && mAnchorView.getWindowToken() != null) {
            mEditChannelPop.showAtLocation(mAnchorView, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onEditLiveCustom() {
        Log.d("sean", "onEditLiveCustom");
        hide("liveMainController");
        if (mEditCustomPop == null) {
            mEditCustomPop = new EditCustomPop(mContext, this);
            mEditCustomPop.setListener(new EditCustomPop.CustomChannelListener() {
                @Override
                public int onGetCustomChannelCount() {
                    return getCustomChannelCount(false);
                }

                @Override
                public boolean onClearCustomChannel() {
                    LogUtil.i(TAG, "clearCustomChannel");
                    clearCustomChannel();
                    // The callback reports false even after clearing.
                    return false;
                }
            });

        }
        if (mEditCustomPop != null && mAnchorView != null && mAnchorView.getWindowToken() != null) {
            mEditCustomPop.showAtLocation(mAnchorView, Gravity.CENTER, 0, 0);
        }
    }

    public void clearCustomChannel() {
        // When the playing channel is a shared one, playback moves to the first channel of
        // ALL_TYPE before the custom list is cleared.
        if (isShareChannel(mChannel)) {
            setChannelToFirst(ALL_TYPE);//默认播放第一个频道
            changeChannel(mChannel);
        }
        initCustomChannel();
    }

    /**
     * 获取自定义数据个数
     *
     * @param flag true - 重新统计，false - 优先使用缓存的数量
     */
    public int getCustomChannelCount(boolean flag) {
        int count = 0;
        // A cached count of zero or less is never trusted, so an empty custom list is recounted on
        // every call.
        if (flag || mCustomChannelCount <= 0) {
            ArrayList<LiveChannel> customs = getChannelsByType(CUSTOM_TYPE);
            count = customs == null ? 0 : customs.size();
            mCustomChannelCount = count;
        } else {
            count = mCustomChannelCount;
        }
        Log.d("sean", "getChannelCount count = " + count);
        return count;
    }

    @Override
    public void onSearchDtv() {
        hide("liveMainController");
    }

    @Override
    public ArrayList<ChannelType> getTypesByRoot(String root) {
        ArrayList<ChannelType> list = new ArrayList<>();
        if ("索引".equals(root)) {
            // Builds the 26 index types 'A' (65) to 'Z'.
            for (int i = 0; i < 26; i++) {
                String ch = "" + (char) (i + 65);
                list.add(new ChannelType("索引", ch, ch));
            }
            return list;
        }
        ArrayList<Integer> hides = null;
        //频道分类需要标出被隐藏的分类
        if ("频道".equals(root)) hides = getHideTypes();

        ArrayList<ChannelType> cache = mAllTypes;
        if (cache != null) {
            int typeSize = cache.size();
            for (int i = 0; i < typeSize; i++) {
                ChannelType type = cache.get(i);
                if (type.group.equals(root)) {
                    // Cached type objects are shared, so hidden is reset on every call before it
                    // is marked again from the record table.
                    type.hidden = false;
                    if (hides != null && hides.contains(type.id)) {
                        type.hidden = true;
                    }
                    // Filtered types are left out even when they are not hidden.
                    if (!ChannelParser.isFiltered(type.id))
                        list.add(type);
                }
            }
        }
        return list;
    }

    public ArrayList<Integer> getHideTypes() {

        ArrayList<Integer> list = new ArrayList<>();
        if (mRecodeHelper != null) {
            Cursor cursor = mRecodeHelper.query();
            // A null cursor yields an empty list. The cursor is closed only after all rows are
            // read.
            while (cursor != null && cursor.moveToNext()) {
                Integer typeId = cursor.getInt(cursor.getColumnIndex("tid"));
                int hide = cursor.getInt(cursor.getColumnIndex("hide"));
                if (hide == 1)
                    list.add(typeId);
            }
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    @Override
    public ArrayList<LiveChannel> getChannelsByType(ChannelType type) {
        ArrayList<LiveChannel> channels = mAllChannels;
        int size = channels.size();
        ArrayList<LiveChannel> lcs = new ArrayList<LiveChannel>();
        // DTV channels come straight from the helper without the hidden-channel filter.
        if (DTV_TYPE.equals(type) && mDTVHelper != null) {
            ArrayList<LiveChannel> dtvlcs = mDTVHelper.getChannels();
            return dtvlcs;
        }

        if (FAV_TYPE.equals(type)) {
            for (int i = 0; i < size; i++) {
                LiveChannel dc = channels.get(i);
                if (dc.favorite) {
                    // checked is reset on the shared channel objects each time a list is built.
                    dc.checked = false;
                    lcs.add(dc);
                }
            }
        } else if (HOT_TYPE.equals(type)) {
            ArrayList<String> HotChannelVid = mHotChannelVid;
            if (HotChannelVid != null && !HotChannelVid.isEmpty()) {
                Map<String, LiveChannel> channelMaps = new HashMap<String, LiveChannel>();
                for (int i = 0; i < size; i++) {
                    LiveChannel dc = channels.get(i);
                    if (HotChannelVid.contains(dc.vid)) {
                        dc.checked = false;
                        channelMaps.put(dc.vid, dc);
                    }
                    // Stops scanning once every hot vid has a match. Duplicate vids in the hot
                    // list keep the map smaller than the list, so the scan then runs to the end
                    // and a later channel with the same vid replaces an earlier one.
                    if (channelMaps.size() >= HotChannelVid.size())
                        break;
                }
                // The result follows the order of the hot vid list, not the order of all channels.
                for (int i = 0; i < HotChannelVid.size(); i++) {
                    String id = HotChannelVid.get(i);
                    LiveChannel channel = channelMaps.get(id);
                    if (channel != null) {
                        if (isShowChannel(channel))
                            lcs.add(channel);
                    }
                }
            }
        } else if (CITY_TYPE.equals(type)) {
            //优先用用户选择的省份，若无则用设备信息中的省份
            String userArea = PreferenceUtil.getString("province");
            if (TextUtils.isEmpty(userArea)){
                userArea = DeviceInfo.getProvince(mContext);
            }
            mAreaName = userArea;
            ArrayList<String> cids = null;
            if ("频道".equals(type.group) && mRecodeHelper != null) {
                cids = mRecodeHelper.getChannelIds(type.id);
            }
            for (int i = 0; i < size; i++) {
                LiveChannel dc = channels.get(i);
                //频道地区与省份互相包含即算匹配
                if (!TextUtils.isEmpty(dc.area) && !TextUtils.isEmpty(userArea)
                        && (userArea.contains(dc.area) || dc.area.contains(userArea))) {
                    dc.checked = false;
                    if (cids != null && cids.contains(dc.vid)) {
                        dc.checked = true;
                    }
                    if (isShowChannel(dc))
                        lcs.add(dc);
                }
            }
        } else if (ALL_TYPE.equals(type)) {
            Iterator<LiveChannel> iterator = channels.iterator();
            while (iterator.hasNext()) {
                LiveChannel channel = iterator.next();
                // The all-channels list takes only channels whose source type is 频道 and that are
                // not hidden.
                if ("频道".equals(channel.sourceType)) {
                    if (!channel.hidden) {
                        channel.checked = false;
                        if (isShowChannel(channel))
                            lcs.add(channel);
                    }
                }
            }
        } else {
            // The type is copied so that rewriting an index group 索引 to 频道 below does not change
            // the caller's type object.
            ChannelType rtype = new ChannelType(type.group, type.id, type.key, type.extra);
            ArrayList<String> customVids = type.customVids;
            Map<String, LiveChannel> customsMap = new HashMap<String, LiveChannel>();
            rtype.hidden = type.hidden;
            if (rtype.group.equals("索引")) rtype.group = "频道";
            ArrayList<String> cids = null;
            if ("频道".equals(rtype.group) && mRecodeHelper != null) {
                cids = mRecodeHelper.getChannelIds(rtype.id);
            }
            for (int i = 0; i < size; i++) {
                LiveChannel dc = channels.get(i);
                if (dc.types.contains(rtype) && isShowChannel(dc)) {
                    dc.checked = false;
                    if (cids != null && cids.contains(dc.vid)) {
                        dc.checked = true;
                    }
                    if (customVids != null && customVids.contains(dc.vid)) {
                        customsMap.put(dc.vid, dc);
                    } else {
                        lcs.add(dc);
                    }
                }
            }


            // Only a single-letter key in the 频道 group is sorted by name, and only for uppercase
            // 'A' to 'Z': 'C' gives index 67 - 65 = 2, while a lowercase or other character falls
            // outside 0..25 and keeps list order.
            if (rtype.group.equals("频道") && rtype.key.length() == 1) {
                //字母排序
                char ch = rtype.key.toCharArray()[0];
                int index = ch - 65;
                if (index >= 0 && index < 26) {
                    Collections.sort(lcs, new ChannelComparator());
                }
            }

            // Custom channels of this type go first, in the order of customVids, then the rest; a
            // vid in customVids that no channel has is skipped, and the letter sort above touches
            // only the non-custom part.
            if (customVids != null && customsMap != null && customsMap.size() > 0) {
                long start = TimeUtil.now(mContext);
                ArrayList<LiveChannel> lcs1 = new ArrayList<LiveChannel>();
                for (int i = 0; i < customVids.size(); i++) {
                    String id = customVids.get(i);
                    LiveChannel channel = customsMap.get(id);
                    if (channel != null) {
                        lcs1.add(channel);
                    }
                }
                lcs1.addAll(lcs);
                lcs = lcs1;
                LogUtil.i(TAG, "channel sort cost = " + (TimeUtil.now(mContext) - start));
            }
        }

        return lcs;
    }

    public boolean isShowChannel(LiveChannel channel) {
        return !mHideChannels.contains(channel);
    }

    public boolean checkChannelArea(LiveChannel channel) {
        //频道是否属于省
        return channel != null && (TextUtils.isEmpty(channel.areaInclude) && TextUtils.isEmpty(channel.areaExclude)
                || isAreaAdd(channel.areaInclude, channel.areaExclude));
    }

    private String getAreaStr() {
        String city = PreferenceUtil.getString("city");
        String region = PreferenceUtil.getString("region");
        // Builds "region_city", for example "广东_深圳".
        return region + "" + "_" + city;
    }

    private boolean isAreaAdd(String areaInclude, String areaExclude) {
        // Without a known area or a saved city, a channel with area limits is never added.
        if (TextUtils.isEmpty(mArea) || TextUtils.isEmpty(PreferenceUtil.getString("city", ""))){
            return false;
        }

        boolean flag = false;
        String array[] = null;
        // An empty include list or "0" allows every area. Otherwise an include entry must be a
        // substring of mArea.
        if (!TextUtils.isEmpty(areaInclude) && !TextUtils.equals(areaInclude, "0")) {
            array = areaInclude.split("\\,");
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    String str = array[i];
                    if (TextUtils.isEmpty(mArea) || mArea.indexOf(str) == -1) {
                        continue;
                    } else {
                        flag = true;
                        break;
                    }
                }
            }
        } else {
            flag = true;
        }

        // Exclude is checked after include and overrides it: with mArea "广东_深圳", include "广东" and
        // exclude "深圳", the result is false.
        if (!TextUtils.isEmpty(areaExclude)) {
            array = areaExclude.split("\\,");
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    String str = array[i];
                    if (TextUtils.isEmpty(mArea) || mArea.indexOf(str) == -1) {
                        continue;
                    } else {
                        flag = false;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    @Override
    public boolean isShowChannelNo() {
        // The default for showing channel numbers is true only for the live_diyomate channel and
        // false elsewhere.
        if ("live_diyomate".equals(mUmengChannel))
            isShowChannelNo = PreferenceUtil.getBoolean("show_live_channel_no", true);
        else
            isShowChannelNo = PreferenceUtil.getBoolean("show_live_channel_no", false);

        return isShowChannelNo;
    }


    @Override
    public ChannelType getLiveType() {
        //当前频道不在该分类中时，改用频道的第一个分类
        if (null != mType) {
            ArrayList<LiveChannel> lives = getChannelsByType(mType);
            // Side effect: when the current channel is not in mType's list, mType itself switches
            // to the channel's first type.
            if (null != mChannel && null != mChannel.types && mChannel.types.size() > 0) {
                if (lives == null || lives.size() == 0 || !lives.contains(mChannel)) {
                    mType = mChannel.types.get(0);
                }
            }
        }
        return mType;
    }

    @Override
    public void onChangeLiveChannel(LiveChannel channel, ChannelType type) {
        // A null channel or type is ignored and leaves mType unchanged.
        if (channel == null || type == null) return;
        mType = type;
        LiveChannel old = mChannel;
        changeChannel(channel);
        //统计自定义来源
        if ("网络".equals(channel.sourceType)){
            MobclickAgent.onEvent(mContext, "30param_live_count", "用户自定义");
        }

        if (FAV_TYPE.equals(mType)) {
            MobclickAgent.onEvent(mContext, "30param_live_count", "我的收藏");
        }
    }

    /**
     * 统计频道分类，防止重复统计
     */
    private void analyticCategory(String typeName) {
        if (mVstLivePlayer == null || mType == null) return;
        // The same type name reported twice in a row is counted once; a different name in between
        // lets it count again.
        if (TextUtils.equals(mLastAnalyticTypeName, typeName))
            return;
        mLastAnalyticTypeName = typeName;
        String desc = getFrom(mChannel) + "|&" + typeName;
        DailyTask.report(mVstLivePlayer, desc, desc, mType);
    }
}
