package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.common.stat.StatEvent;
import com.brivelia.dev.common.pref.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.huibo.model.HuiboInfo;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.live.reserve.ReserveCallback;
import com.brivelia.live.reserve.ReserveItem;
import com.brivelia.live.reserve.ReserveManager;
import com.brivelia.net.HttpRequester;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;
import com.zxplayer.base.player.PlayerListener;
import com.zxplayer.base.player.VideoPlayer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 直播功能管理器
 */
public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl,
        NoticePop.INoticeControl, LiveMainController.LiveControlListener,
        TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {

    private static boolean ENABLE_AUTO_TEST_SOURCE; //自动测试源开关
    private static final String TAG;
    private static final SimpleDateFormat DAY_FORMAT;
    private String mAdsData;
    private EpgProgram mCurrentLiveEpg;
    private int mErrorCode;
    private boolean mIsBuff;//是否在缓冲(卡顿)
    private boolean mIsPreparedShowAd;
    private long mStartBuffTime;//开始缓冲的时间
    private Context mContext = null;
    private LiveMainController mMainController = null;//播放控制菜单
    private ArrayMap<EpgProgram, HuiboInfo> mHuiboMap = new ArrayMap<>();//回看数据集合
    private ChannelType mType = ALL_TYPE;//当前所属类型
    private int mWheelEpgKeyCode = -1;
    public HuiboInfo mHuibo = null;//回看数据
    private int mShiftPosition = 0;//时移位置
    private boolean isBuffering = false;
    private ArrayList<Integer> mInvalidLiveSources = new ArrayList<>();//失效直播源列表
    private ArrayList<Integer> mInvalidTsSources = new ArrayList<>();//失效时移源列表
    private String mHuiKanEpgName = null;//回看播放节目名称
    private String mOriginPlayUrl = null;//原始播放链接
    private long mPlayTime = 0;//播放时间
    private long mChannelPlayTime = 0;//当前频道播放时间
    private int mShowLiveEpgTipsCount = 0;
    private boolean hasGetPcCustom = false;
    private int mPlaySuccessCount = 0;            //播放成功次数
    public boolean mIsFromShopActivity = false;  //商铺来的
    public boolean mIsLeaveShopChannel = true;   //是否已经换台
    private long changeTime = 0;//播放成功的时间
    private boolean isShowAds = false;
    private LiveChannel mWatchShopLiveChannel = null; //观看的商铺频道
    private long mStartWatchTime = 0;            //开始观看的时间
    private long nextTime = 0;//执行自动下一个的时间

    private Runnable handleError = new Runnable() {

        @Override
        public void run() {
            LogUtil.i(TAG, "handleLivePlayerError -->handleError");
            handleLivePlayerError();
        }
    };

    private boolean mIsEnableAutoNextChannel = false;//是否允许自动换台,默认false
    private boolean hasCloseAd = false;
    private boolean hasShowXfAd = false;
    private long playTime = 0;
    private long mShowAdTime = ChannelParser.getShowAdTime();
    private VstLiveActivity mVstLivePlayer;//视频播放

    /**
     * 推送播放的广播
     */
    class PushPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(intent.getAction())) {
                // The pushed url is stored before the current channel is restarted, so it is in
                // place when changeChannel runs.
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }
        }
    }

    /**
     * 网速变化的广播
     */
    class SpeedChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("live.intent.action.Speed_Changed_BROADCAST".equals(intent.getAction())) {
                // A missing SPEED extra gives 0.
                mSpeed = intent.getIntExtra("SPEED", 0);
            }
        }
    }

    /**
     * 隐藏广告的广播
     */
    class HideAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.HideADReceiver".equals(intent.getAction())) {
                // The flag is cleared even when the ads manager or info is null, so the next
                // onPrepared calls dynamicShowAds(false).
                isShowAds = false;
                if (mDynamicAdsManager != null && mDynamicAdsInfo != null) {
                    mDynamicAdsManager.setAdsVisible(mDynamicAdsInfo, false);
                }
            }
        }
    }

    /**
     * 显示广告的广播
     */
    class ShowAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.ShowADReceiver".equals(intent.getAction())) {
                updateAdData(intent.getExtras());
            }
        }
    }

    /**
     * 获取时移地址任务
     */
    class TimeShiftUrlTask implements Runnable {
        private String url = null;
        private int timeOffset;

        public TimeShiftUrlTask(String u, int time) {
            url = u;
            timeOffset = time;
        }

        @Override
        public void run() {
            // The shifted time is current time minus the offset, in the same units as
            // getCurrentTime. With time T and offset 60000, the request is for T-60000. The result
            // goes back through mHandler as message 25 instead of being used on this worker
            // thread.
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url,
                    TimeUtil.getCurrentTime(mContext) - timeOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);
            mHandler.sendMessage(mHandler.obtainMessage(25, finalUrl));
        }

    }

    /**
     * 点击节目时的回调
     *
     * @param channel
     * @param type
     * @param epg
     * @param tag
     * @return
     */
    @Override
    public boolean onChangeLiveEpg(LiveChannel channel, ChannelType type, EpgProgram epg,
                                   final View tag) {
        if (channel == null || type == null || epg == null || tag == null) {
            return false;
        }
        int tempdid = 0;
        long mCurrTime = TimeUtil.getCurrentTime(mContext);
        int state = epg.getState(mCurrTime);

        try {
            // If the id does not parse, tempdid stays 0 and the reservation is created with id 0.
            tempdid = Integer.parseInt(epg.id);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        String epgChannel = channel.name;

        LogUtil.i("  epg -> " + epg.title);
        LogUtil.i("  state -> " + state);
        LogUtil.i("  epg -> " + epg.huiboUrl);

        boolean isAccept = true;

        // -1 is a past program, 1 an upcoming one, 0 the one on air. A past program with no
        // huiboUrl is refused and the method returns false.
        if (state == -1) {
            //过期节目
            if (!TextUtils.isEmpty(epg.huiboUrl)) {
                // 启动回看
                mCurrentLiveEpg = epg;
                MobclickAgent.onEvent(mContext, "30param_live_count", "直播回看");
                mChannel = channel;
                mType = type;

                mPlayerFlag = 1;
                mHuiKanEpgName = epg.title;
                // Clears every pending message and posted callback on mHandler, including pending
                // error handling and error reports, before catch-up playback starts.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessage(31);
                mHandler.sendEmptyMessage(15);
                clearHuibo();
                clearTimeShift();

                // A cached catch-up info is reset and reused. Otherwise message 22 starts from the
                // program itself. Lookups depend on how EpgProgram compares as a map key.
                HuiboInfo info = mHuiboMap.get(epg);
                if (info != null) {
                    info.reset();
                    mHandler.sendMessage(mHandler.obtainMessage(23, info));

                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(22, epg));
                }
            } else {
                isAccept = false;
            }

        } else if (state == 1) {
            //预约节目
            MobclickAgent.onEvent(mContext, "30param_live_count", "直播预约");
            ImageView yuYueTag = (ImageView) tag.findViewById(R.id.programTag);
            ReserveItem item = new ReserveItem(tempdid, epg.startTime / 1000, epgChannel, epg.title);
            // 判断是否已经预约
            boolean result = ReserveManager.isReserved(mContext, item);
            ReserveItem oldReserve = null;
            // A conflicting reservation is looked up only when this program is not reserved yet.
            if (!result) {
                // 判断是否已经设置了其他预约
                oldReserve = ReserveManager.findConflict(mContext, item);
            }
            ReserveManager.showReserveDialog(mContext, result, item, oldReserve, new ReserveCallback() {

                @Override
                public void onCancel(ReserveItem reserve) {
                    reserve.cancel(mContext);
                    yuYueTag.setImageResource(R.drawable.ic_live_yuyue);
                }

                @Override
                public void onReserve(ReserveItem reserve, ReserveItem conflict) {
                    if (conflict == null) {
                        reserve.schedule(mContext);
                    } else {
                        ReserveManager.delete(mContext, conflict);
                        conflict.cancel(mContext);
                        reserve.schedule(mContext);
                    }
                    yuYueTag.setImageResource(R.drawable.ic_live_yiyuyue);
                }

                @Override
                public void onDismiss() {
                    //隐藏
                    LogUtil.e("--->dismiss");
                    if (isShowing("liveMainController")) {
                        mMainController.refreshEpgList();
                    }
                }
            });

        } else if (state == 0) {
            //正在播放的节目 点击进行换台
            mType = type;
            LiveChannel old = mChannel;
            changeChannel(channel);
        }
        return isAccept;
    }

    /*
    是否极简版
     */
    @Override
    public boolean isSimpleVersion() {
        boolean isSimpleVersion = false;
        if (mMainController != null) {
            isSimpleVersion = mMainController.isSimpleVersion2();
        }
        return isSimpleVersion;
    }

    /**
     * 获取遥控器的按键
     *
     * @return
     */
    @Override
    public int getKeyCode() {
        return mWheelEpgKeyCode;
    }

    @Override
    public LiveChannel getLiveChannel() {
        return mChannel;
    }

    /**
     * 获取频道列表
     *
     * @return
     */
    @Override
    public ArrayList<LiveChannel> getLiveChannels() {
        if (mType != null) {
            ArrayList<LiveChannel> channels = getChannelsByType(mType);
            int restCount = 0;
            if (channels == null) {
                restCount = 0;
            } else {
                restCount = channels.size();
            }
            ArrayList<LiveChannel> list = null;
            // null is returned when there is no type or no channels, but an empty list when every
            // channel is hidden.
            if (restCount > 0) {
                list = new ArrayList<>();
                LiveChannel channel = null;
                for (int i = 0; i < restCount; i++) {
                    channel = channels.get(i);
                    if (channel.hidden) {
                        continue;
                    }
                    list.add(channel);
                }
                return list;
            }
        }
        return null;
    }


    /**
     * 切换频道的时候回调
     *
     * @param channel
     */
    @Override
    public void onChangeLiveChannel(LiveChannel channel) {
        if (mType != null) {
            // Channel changes are ignored while no type is selected.
            LiveChannel old = mChannel;
            changeChannel(channel, false);
        }
    }

    /**
     * 显示主控制面板
     */
    @Override
    public void showMainController() {
        if (mMainController != null) {
            mMainController.setAutoHideTime(10 * 1000);
            removeAndSendMessages(60);
            // The tips message is sent only while the shown count is below 2.
            if (mShowLiveEpgTipsCount < 2) {
                mHandler.sendEmptyMessageDelayed(71, 1000);
            }
            if (hasGetPcCustom) {
                mMainController.loadPushRootsFromAssets();
            } else {
                mMainController.loadRootsFromAssets();
            }
            show("liveMainController", -1);
        }
    }

    /***
     * 回调接口的实现---->时移控制器
     */

    @Override
    public boolean supportTs() {
        // Time shift is offered only when the current channel has at least one time-shift source.
        return mChannel != null && mChannel.tsSources != null && mChannel.tsSources.length > 0;
    }

    @Override
    public boolean isShiftPlaying() {
        if (getVideoPlayer() != null) {
            return getVideoPlayer().isPlaying();
        }
        return false;

    }

    @Override
    public void pauseShiftPlay() {
        executePause();
        MobclickAgent.onEvent(mContext, "30param_live_count", "时移暂停");
    }

    @Override
    public void startShiftPlay(int shiftPosition) {

        if (getVideoPlayer() != null) {
            LogUtil.i(TAG, "jeson--startShiftPlay shiftPosition=" + shiftPosition);
            MobclickAgent.onEvent(mContext, "30param_live_count", "时移播放");
            // Zero or a negative position, or one beyond getShiftDuration(), resets the shift to 0
            // and goes back to the live channel.
            if (shiftPosition <= 0) {
                mShiftPosition = 0;
                changeChannel(mChannel);
            } else if (shiftPosition > getShiftDuration()) {
                mShiftPosition = 0;
                String txt = mContext.getString(R.string.ts_pause_to_long);
                showLiveToast(mContext, txt);
                changeChannel(mChannel);
            } else if (shiftPosition > mShiftPosition && shiftPosition - mShiftPosition < 10 * 1000) {
                LogUtil.i(TAG, "时移小于10秒继续播放");
                if (mShiftPosition > 0) {
                    mShiftPosition = shiftPosition;
                }
                executePlay();
            } else {
                mShiftPosition = shiftPosition;
                // The request adds 3000 ms to the stored position. A shiftPosition of 60000 asks
                // changeTsPlay for 63000, while mShiftPosition keeps 60000.
                changeTsPlay(mShiftPosition + 3 * 1000);
            }
        }

    }

    /**
     * 获取时移的节目
     *
     * @return
     */
    @Override
    public CharSequence getShiftEpg() {
        long currentTime = TimeUtil.getCurrentTime(mContext);
        EpgProgram epg = getEpgByTime(currentTime - getShiftPosition(), mChannel);
        String emptyStr = mContext.getString(R.string.empty_txt);
        // Falls back to the empty_txt string when no program covers the shifted time.
        CharSequence value = epg != null ? epg.title : emptyStr;
        return value;
    }

    /**
     * 获取时移位置
     *
     * @return
     */
    @Override
    public int getShiftPosition() {
        return mShiftPosition;
    }

    /**
     * --------------------------------------------banner回调
     */
    @Override
    public void showMenuController() {
        show("MenuController");
        MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");

    }


    /**
     * 播放监听回调接口实现
     *
     * @param player
     */

    @Override
    public void onCompletion(VideoPlayer player) {
        LogUtil.i(TAG, "onCompletion-->");
        if (mPlayerFlag == 1) {
            //回看
            if (mHuibo != null) {
                String url = mHuibo.nextUrl();
                if (url != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(26, 0,
                            0, url));
                } else {
                    changeChannel(mChannel, false);
                }
            } else {
                changeChannel(mChannel, false);
            }
        } else if (mPlayerFlag == 0) {
            //直播
            if (mChannel != null && mChannel.liveSources != null && mChannel.liveSources.length > 0) {
                int sourceCount = 0;
                if (mChannel.liveSources != null) {
                    sourceCount = mChannel.liveSources.length;
                }
                // Wraps to the first source after the last one. With 3 sources and sourceIndex 2,
                // the next index is (2+1)%3 = 0. The guard above keeps sourceCount above zero, so
                // the modulo never divides by zero.
                int index = (mChannel.sourceIndex + 1) % sourceCount;
                autoChangeSource(true, index, true);
                LogUtil.i(TAG, "oncomplete index = " + index);
            }
        }
    }

    @Override
    public boolean onError(VideoPlayer player, int what, int extra) {
        Log.e(TAG, "播放错误");
        StatEvent.PLAY_CHANNEL.record("播放错误 [" + what + "," + extra + "]");
        nextTime = 0;
        mErrorCode = what;
        if (mChannel != null) {
            LogUtil.i(TAG, "big--onError what=" + what + ",extra=" + extra + "--from-->" + mChannel.from);
            if ("频道".equals(mChannel.from)) {
                mHandler.removeCallbacks(postErrorToServer);
                mHandler.postDelayed(postErrorToServer, 500);
            }
            // Any earlier pending post is removed first, so several errors within 500 ms lead to a
            // single handleLivePlayerError call. true is always returned, so the player treats the
            // error as handled.
            mHandler.removeCallbacks(handleError);
            mHandler.postDelayed(handleError, 500);
        }
        return true;
    }

    @Override
    public void onPrepared(VideoPlayer player) {
        LogUtil.i(TAG, "onPrepared-->");
        StatEvent.PLAY_CHANNEL.record("播放成功");
        sendYFnotice(true);
        mPlaySuccessCount++;

        // 测试
        if (ENABLE_AUTO_TEST_SOURCE) {
            //播放成功,打开自动换台
            mHandler.removeCallbacks(mNextRunable);
            mHandler.postDelayed(mNextRunable, 3000);
            mIsEnableAutoNextChannel = true;
        } else {
            mIsEnableAutoNextChannel = false;
        }

        if (!mIsFromShopActivity && !mIsLeaveShopChannel) {
            mIsLeaveShopChannel = true;
        }

        // The first successful start after arriving from the shop records the watch start and
        // channel and clears the flag. A later start sets mIsLeaveShopChannel back to true.
        if (mIsFromShopActivity) {
            mStartWatchTime = TimeUtil.getCurrentTime(mContext);
            mWatchShopLiveChannel = mChannel;
            mIsFromShopActivity = false;
            mIsLeaveShopChannel = false;
        }

        if ("10790".equals(mChannel.id)) {
            mVstLivePlayer.showTopBanner();
        } else if ("11391".equals(mChannel.id)) {
            mVstLivePlayer.showDeviceBanner();
        } else {
            mVstLivePlayer.hideBanner();
        }

        showAds(mAdsData);
        dynamicShowAds(isShowAds);
        changeTime = SystemClock.elapsedRealtime();

        // Set only while still zero, so these keep the first successful start until reset.
        // elapsedRealtime is not affected by wall-clock changes.
        if (mPlayTime == 0) {
            mPlayTime = SystemClock.elapsedRealtime();
        }
        if (mChannelPlayTime == 0) {
            mChannelPlayTime = SystemClock.elapsedRealtime();
        }
        // Pending 51, 33 and 15 are cleared before hiding the loading view. 33 is posted again 10
        // s later for channels with EPG or catch-up.
        mHandler.removeMessages(51);
        mHandler.removeMessages(33);
        mHandler.removeMessages(15);
        LogUtil.i(TAG, "onPrepared-->HIDE_LOADING");
        mHandler.sendEmptyMessage(16);

        String from = "";
        if (mPlayerFlag == 0) {
            //直播
            Integer sourceIndex = mChannel.sourceIndex;
            if (mInvalidLiveSources.contains(sourceIndex)) {
                mInvalidLiveSources.remove(sourceIndex);
            }
            from = "直播";
            if (mChannel != null
                    && (mChannel.hasEpg || mChannel.hasHuibo) && !isChangeDecode) {
                EpgProgram epg = peekCurrentEpg(mChannel);
                // When no current program is cached, that day's EPG is requested, using the
                // current time formatted with DAY_FORMAT.
                if (epg == null) {
                    LogUtil.i(TAG, "requestEpgInfo--epg = null");
                    String day = DAY_FORMAT.format(new Date(TimeUtil.getCurrentTime(mContext)));
                    requestEpgInfo(mChannel, day);
                }
                mHandler.sendEmptyMessageDelayed(33, 10000);
            }

            if ("频道".equals(mChannel.from) || "WiFi传源".equals(mChannel.from)) {
                mRecodeHelper.saveRecord(mChannel.id, mChannel.name, mChannel.sourceIndex,
                        TimeUtil.getCurrentTime(mContext));
                LogUtil.i(TAG, "big--onprepared type-->" + mType);
                if (mType != null) {
                    PreferenceUtil.put("last_channel_type_id", mType.id);
                    PreferenceUtil.put("type_root_from", mType.name);
                }
            }
        } else if (mPlayerFlag == 1) {
            //回看
            if (mHuibo != null) {
                from = "回看";
                // Catch-up playback resumes at the stored seek position only when it is above
                // zero.
                if (mHuibo.seekPosition > 0) {
                    player.seekTo((int) mHuibo.seekPosition);
                }
                mHuibo.onPlayStarted();
            }
        } else if (mPlayerFlag == 2) {
            //时移
            from = "时移";
            // Boxed for the same reason as the live source index, so the value is removed rather
            // than the element at that position.
            Integer tsSourceIndex = mChannel.tsSourceIndex;
            if (mInvalidTsSources.contains(tsSourceIndex)) {
                mInvalidTsSources.remove(tsSourceIndex);
            }
        }
        analyticLive(from);

        executePlay();
        removeAndSendMessages(63);
        removeAndSendMessagesDelayed(62, 20 * 1000);

        //当播放成功后出广告
        mIsPreparedShowAd = true;
        PopupAdManager.getInstance(mContext).loadAd(mChannel.id);

        startToPrepareAd();
        // && binds tighter than ||, so this reads as playTime < mShowAdTime || (hasShowXfAd &&
        // hasCloseAd).
        if (playTime < mShowAdTime || hasShowXfAd && hasCloseAd) {
            mHandler.sendMessage(mHandler.obtainMessage(75, true));
            mHandler.sendMessage(mHandler.obtainMessage(76, true));
        }
        if (mIsSaveLastLiveQuality) { // 保存上一个临时的清晰度(切换画质的时)
            LogUtil.i(TAG, "quality--mLastLiveQuality = "
                    + mLastLiveQuality + ",mLastLiveQualityUrl = " + mLastLiveQualityUrl);
            removeAndSendMessagesDelayed(78, 30 * 1000);
            mIsSaveLastLiveQuality = false;
        }

        // Captured so the background analytics task and the delayed message 83 refer to the
        // channel prepared now, even if mChannel changes before they run. mOriginPlayUrl is still
        // read when the task runs.
        final LiveChannel channel = mChannel;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("channelType", channel.from);
                map.put("channelName", channel.name);
                map.put("source", SoManagerUtil.getSourceByUrl(mOriginPlayUrl));
                ArrayMap analyMap = HttpRequester.buildAnalyticsParams(map);
                LogUtil.i(TAG, "analyMap = " + analyMap);
                MobclickAgent.onEvent(mContext, "live_xiaowei_play_count", analyMap);
            }
        });

        Message message = new Message();
        message.what = 83;
        message.obj = channel;
        // Drops any earlier pending 83, so only the most recently prepared channel's message is
        // delivered 30 s later.
        mHandler.removeMessages(83);
        mHandler.sendMessageDelayed(message, 30 * 1000);

    }

    @Override
    public boolean onInfo(VideoPlayer player, int what, int extra, Bundle bundle) {
        if (what == 65535) {
            if (bundle != null) {
                String pause = bundle.getString("uri");
                int duration = bundle.getInt("seek");
                int position = bundle.getInt("count");
            }
            mHandler.sendMessage(mHandler.obtainMessage(15, mPlayerFlag, 0));
            return true;
        } else if (what == 701) { // 缓冲(卡顿)
            LogUtil.i(TAG, "what = " + what + " isBuffering = "
                    + isBuffering);
            // The flag makes repeated 701 events start buffering handling only once, and 702 acts
            // only while it is set. 701 consumes the event but 702 falls through and returns
            // false.
            if (isBuffering == false) {
                isBuffering = true;
                mIsBuff = true;
                checkIsBuff();
                // Posted 500 ms late so a stall that ends quickly is cancelled by
                // removeMessages(15) in the 702 branch before it is handled.
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(15, mPlayerFlag, 0), 500);
                // Wall-clock time, unlike the elapsedRealtime values used for play times, so
                // anything measured from it must use System.currentTimeMillis too.
                mStartBuffTime = System.currentTimeMillis();
                sendYFnotice(false);
            }
            return true;
        } else if (what == 702) { // 平滑(缓冲结束)
            Log.d(TAG, "what = " + what + " isBuffering = "
                    + isBuffering);
            if (isBuffering == true) {
                isBuffering = false;
                mIsBuff = false;
                mHandler.removeMessages(15);
                mHandler.sendEmptyMessage(16);
                sendYFnotice(true);
            }
        }
        return false;
    }

    private void sendYFnotice(final boolean enable){
        // Notifications run on a worker thread, so the player callbacks that send them do not
        // block on ChannelParser.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (enable){
                    ChannelParser.notifyPlaying();
                }else {
                    ChannelParser.notifyBuffering();
                }
            }
        });
    }

}
