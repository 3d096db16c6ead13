package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tvblack.tv.ad.iface.Ad;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.pref.PreferenceUtil;
import com.brivelia.dev.common.pref.ScaleUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftCMController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.CustomChannelStore;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.db.MainLiveDBHelper;
import com.brivelia.live.dtv.DtvHelper;
import com.brivelia.player.ads.AdItem;
import com.brivelia.player.ads.AdsManager;
import com.brivelia.player.ads.DynamicAdsInfo;
import com.brivelia.player.ads.DynamicAdsManager;
import com.brivelia.player.controller.MenuCMController;
import com.brivelia.player.controller.MenuController;
import com.brivelia.player.controller.QQController;
import com.brivelia.player.controller.SeekCMController;
import com.brivelia.player.controller.SeekController;
import com.brivelia.player.controller.SettingController;
import com.brivelia.player.notice.NoticeInfo;
import com.brivelia.player.notice.NoticeManager;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;
import com.zxplayer.base.listener.PlayerListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl, NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {


    private static final String TAG = LiveControllerManager.class.getSimpleName();
    private static boolean ENABLE_AUTO_TEST_SOURCE = false;


    private Timer mOldBuffTimer;
    private int mBuffTime;
    private int mBuffchangeCount;
    private boolean mIsBuff;

    private DtvHelper mDTVHelper;
    private DynamicAdsInfo mDynamicAdsInfo;
    private DynamicAdsManager mDynamicAdsManager;
    private Ad mPlayAd;

    private Context mContext = null;

    private LiveMainController mMainController = null;
    private MenuController mMenuController;
    private MenuCMController mMenuCMController;
    private SeekController mSeekController = null;
    private SeekCMController mSeekCMController = null;
    private TimeShiftController mTsController = null;
    private TimeShiftCMController mTsCMController = null;
    private WheelEpgController mWheelEpgController = null;
    private QQController mQQController;
    private SettingController mSettingController;

    private MainLiveDBHelper mLiveDBHelper = null;
    private boolean isReverseUpDown = false;
    private boolean isReverseLeftRight = false;
    private GestureDetector mGestureDetector = null;//手势探测器

    private boolean isShowChannelNo = false;//是否显示换台频道号
    private long mPlayTime = 0;
    private boolean isInitData = false;//是否加载数据
    private boolean isInitSuccess = false;
    private int mSeekPosition = 0;
    private boolean isShowTips = false;
    private boolean isShowEpgTips = false;
    private int mShowLiveTipsCount = 0;
    private int mShowLiveEpgTipsCount = 0;
    private boolean hasGetPcCustom = false;//是否拿到自定义的频道
    private int mPlaySuccessCount = 0;//播放成功的源数量

    private int mLastChangeKey = KeyEvent.KEYCODE_DPAD_UP;
    private boolean mIsEnableAutoNextChannel = false;

    private int mP2pRetryCount = 0;
    private int mP2pRetryDefaultCount = 0;

    private VstLiveActivity mVstLivePlayer;


    private boolean mIsRepeatShow = true;

    //是否三方跳转过来的
    private boolean mIsFromThird = false;


    /**
     * Watches one buffering stall. After a 1 s delay it ticks every second and counts seconds only
     * while mIsBuff is set, the channel is still the one captured below, and the pause flag is
     * clear. Any other state cancels the timer. Once the count reaches the timeout it takes
     * exactly one recovery step.
     */
    private void checkIsBuff() {
        if (!isAutoChangeSource) {
            return;
        }
        final Timer timer = new Timer();
        mBuffTime = 0;
        mBuffchangeCount = 0;
        final int timeoutSecond = getTimeoutSecond();
        // Cleared for the new watch. onActivityPause sets it again, which stops counting on the
        // next tick.
        mIsCancelTimer = false;
        // Captured now, so a channel change during the wait ends this watch instead of charging
        // the stall to the new channel.
        final LiveChannel channel = mChannel;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Only one buffer watch should run. An older timer still registered is cancelled
                // from the new timer's first tick.
                if (mOldBuffTimer != null && !timer.equals(mOldBuffTimer)) {
                    mOldBuffTimer.cancel();
                }
                if (mIsBuff && liveChanelEquals(channel, mChannel) && !mIsCancelTimer) {
                    mBuffTime++;
                } else {
                    timer.cancel();
                }
                if (mBuffTime >= timeoutSecond) {
                    // Live playback (mPlayerFlag 0) with at least one source. The source is read
                    // again on the handler thread, so the current index is used.
                    if (mPlayerFlag == 0 && mChannel.sourceUrls.length > 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String url = mChannel.sourceUrls[mChannel.sourceIndex];
                                LogUtil.i(TAG, "mP2pRetryCount = " + mP2pRetryCount + " url = " + url);
                                if (!TextUtils.isEmpty(url) && (url.startsWith("tvbus://") || url.startsWith("sop://")) && mP2pRetryCount > 0) {
                                    mP2pRetryCount--;
                                    LogUtil.i(TAG, "buffer超时, 重试p2p源");
                                    timer.cancel();
                                    Map<String, String> map = new HashMap<>();
                                    map.put("city", DeviceInfo.getCity(mContext));
                                    map.put("network", DeviceInfo.getNetworkType(mContext));
                                    MobclickAgent.onEvent(mContext, "live_xw_retry_buffer_p2p", map);
                                    retryPlay();
                                } else {
                                    LogUtil.i(TAG, "buffer超时, 切换下一个源");
                                    // Wraps to the first source. For example, with 3 sources and
                                    // sourceIndex 2, nextIndex is 0.
                                    int nextIndex = (mChannel.sourceIndex + 1) % (mChannel.sourceUrls.length);
                                    mBuffchangeCount++;
                                    // Switches while the count is below length - 1. With 3
                                    // sources, count 1 switches and count 2 does not. Past that,
                                    // the channel changes only if auto next channel is enabled, in
                                    // the direction of the last channel key.
                                    if (mBuffchangeCount < mChannel.sourceUrls.length - 1) {
                                        changeLiveSource(nextIndex, true);
                                    } else {
                                        if (mIsEnableAutoNextChannel) {
                                            showLiveToast(mContext, mContext.getString(R.string.chang_next_channel));
                                            changeChannelUpOrDown(mLastChangeKey);
                                            mBuffchangeCount = 0;
                                        }
                                    }
                                }
                            }
                        });
                    } else if (mChannel.tsUrls != null && mChannel.tsUrls.length > 0 && mPlayerFlag == 2) {
                        // Time-shift playback (mPlayerFlag 2). The next ts index is taken before
                        // posting, from the index current at timeout.
                        final int tsIndex = (mChannel.tsIndex + 1) % (mChannel.tsUrls.length);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBuffchangeCount++;
                                // Tries each ts source up to tsUrls.length - 1 times. After that
                                // it returns to live on the same channel and resets the count.
                                if (mBuffchangeCount < mChannel.tsUrls.length) {
                                    showLiveToast(mContext, mContext.getString(R.string.change_next_ts_sources));
                                    changeTsSource(tsIndex);
                                } else {
                                    //在时移界面直接返回直播并切换到直播源，不进行换台
                                    showLiveToast(mContext, mContext.getString(R.string.timeout_return_live));
                                    changeChannel(mChannel, false);
                                    mBuffchangeCount = 0;
                                }
                            }
                        });
                    }
                    // Stops after the timeout is reached, so one watch triggers at most one
                    // recovery step.
                    timer.cancel();
                }
            }
        }, 1000, 1000);

    }


    /**
     * 播放失败提示
     */
    private void noticePlayFail() {
        LiveChannel channel = mChannel;
        if (channel != null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", channel.name);
            bundle.putString("vid", channel.vid);
            bundle.putInt("successCount", mPlaySuccessCount);
            ChannelParser.notifyPlayFail(bundle);
            // With auto-test enabled, a zero success count means none of the channel's sources
            // played.
            if (ENABLE_AUTO_TEST_SOURCE && mPlaySuccessCount == 0) {//表示源全部不成功
                printTestLog("sean444, " + channel.name + " " + channel.type + " " + channel.cid + " " + channel.vid + " 源全都不能播放");
            }
        }
    }


    /**
     * 通过vid来重复推荐
     *
     * @param vid
     */
    public void repeatShow(String vid) {
        LogUtil.i(TAG, "vid --- = " + vid + ",mVid ---= " + mChannel.vid);
        // Re-shows only for the channel now playing. Message 75 carries true for the handler.
        if (TextUtils.equals(mChannel.vid, vid)) {
            mIsRepeatShow = true;
            mHandler.sendMessage(mHandler.obtainMessage(75, Boolean.valueOf(true)));
        }
    }


    public void isRepeatShow(boolean isShow) {
        // Logs the value before it is overwritten.
        LogUtil.i(TAG, "popupadmsg -- mIsRepeatShow = " + mIsRepeatShow);
        mIsRepeatShow = isShow;
    }


    /**
     * 强弹广告
     *
     * @param isRepeat
     */
    private void dynamicShowAds(final boolean isRepeat) {
        // Built once with the first ads info. Later calls reuse it and pass the info to loadAds.
        if (mDynamicAdsManager == null) {
            mDynamicAdsManager = new DynamicAdsManager(getVideoPlayer(), mDynamicAdsInfo);
        }
        if (mDynamicAdsInfo != null) {
            mDynamicAdsManager.loadAds(mDynamicAdsInfo, mChannel, new DynamicAdsManager.DynamicAdsListener() {
                @Override
                public void onLoaded(LiveChannel channel, final DynamicAdsInfo info) {
                    // Loading may finish off the UI thread, so display is posted to mHandler.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDynamicAdsManager.show(info, isRepeat);
                        }
                    });
                }
            });
        }
    }

    private AdsManager mAdsManager;

    @Override
    public void showAds(String position) {
        if (mAdsManager == null) {
            mAdsManager = new AdsManager(getVideoPlayer());
        }
        mAdsManager.loadAds(position, mChannel, new AdsManager.AdsListener() {
            @Override
            public void onAdsLoaded(final LiveChannel channel, final ArrayList<AdItem> ads) {
                // Ads that finish loading after a channel change are dropped, so ads for one
                // channel never show on another.
                if (liveChanelEquals(channel, mChannel)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdsManager.setAds(ads);
                            mAdsManager.show();
                        }
                    });
                }
            }
        });
    }

    private NoticeManager mNoticeManager;

    @Override
    public void showNotice(NoticeInfo info) {
        if (mNoticeManager == null) {
            mNoticeManager = new NoticeManager(getVideoPlayer());
        }
        mNoticeManager.setNotice(info);
        mNoticeManager.show();
    }

    @Override
    public void hideBanAndNotice() {
        // Reuses the show paths with null and only touches managers that already exist, so hiding
        // never creates one.
        if (mAdsManager != null) {
            showAds(null);
        }
        if (mNoticeManager != null) {
            showNotice(null);
        }
    }


    /**
     * Stored as "versionCode#count". A different app version resets the count, so "57#3" read
     * under version 58 gives 0. A malformed version part leaves prevVersionCode at 0, which resets
     * the count for any nonzero version code.
     */
    private void readTipsCount() {
        int versionCode = Utils.getVersionCode(mContext);
        String value = PreferenceUtil.getString("live_tips");
        if (!TextUtils.isEmpty(value)) {
            String[] values = value.split("#");
            if (values != null && values.length == 2) {
                int prevVersionCode = 0;
                try {
                    prevVersionCode = Integer.parseInt(values[0]);
                    mShowLiveTipsCount = Integer.parseInt(values[1]);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (versionCode != prevVersionCode) {
                    mShowLiveTipsCount = 0;
                }
            }
        }

        value = PreferenceUtil.getString("live_epg_tips");
        if (!TextUtils.isEmpty(value)) {
            String[] values = value.split("#");
            if (values != null && values.length == 2) {
                int prevVersionCode = 0;
                try {
                    prevVersionCode = Integer.parseInt(values[0]);
                    mShowLiveEpgTipsCount = Integer.parseInt(values[1]);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (versionCode != prevVersionCode) {
                    mShowLiveEpgTipsCount = 0;
                }
            }
        }
    }

    /**
     * Adds one per session only for tips that were shown, stamped with the current version. Called
     * from onDetached.
     */
    private void writeTipsCount() {
        int versionCode = Utils.getVersionCode(mContext);
        if (isShowTips) {
            mShowLiveTipsCount++;
            PreferenceUtil.putString("live_tips", versionCode + "#" + mShowLiveTipsCount);
        }
        if (isShowEpgTips) {
            mShowLiveEpgTipsCount++;
            PreferenceUtil.putString("live_epg_tips", versionCode + "#" + mShowLiveEpgTipsCount);
        }
    }

    /**
     * Null checks keep this repeatable without adding a controller twice. ComponentContext.isCM
     * selects the CM menu, seek and time-shift variants instead of the standard ones.
     */
    private void initController() {
        if (ComponentContext.isCM) {
            if (mMenuCMController == null) {
                mMenuCMController = new MenuCMController(mContext, this);
                putController(mMenuCMController);
            }
            if (mSeekCMController == null) {
                mSeekCMController = new SeekCMController(mContext, this);
                putController(mSeekCMController);
            }
        } else {
            if (mMenuController == null) {
                mMenuController = new MenuController(mContext, this);
                putController(mMenuController);
            }

            if (mSeekController == null) {
                mSeekController = new SeekController(mContext, this);
                putController(mSeekController);
            }
        }

        if (mMainController == null) {
            mMainController = new LiveMainController(mContext, this);
            mMainController.setControl(this);
            putController(mMainController);
        }


        if (mSettingController == null) {
            mSettingController = new SettingController(mContext, this);
            putController(mSettingController);
        }


        if (mQQController == null) {
            mQQController = new QQController(mContext);
            putController(mQQController);
        }

        if (ComponentContext.isCM) {
            if (mTsCMController == null) {
                mTsCMController = new TimeShiftCMController(mContext, this);
                mTsCMController.setControl(this);
                putController(mTsCMController);
            }
        } else {
            if (mTsController == null) {
                mTsController = new TimeShiftController(mContext, this);
                mTsController.setControl(this);
                putController(mTsController);
            }
        }

        if (mWheelEpgController == null) {
            mWheelEpgController = new WheelEpgController(mContext, this);
            mWheelEpgController.setControl(this);
            putController(mWheelEpgController);
        }
    }


    /**
     * Keys match the preference keys read in onActivityResume. Unknown keys are ignored.
     */
    public void setSomeVariate(boolean value, String key) {
        LogUtil.i(TAG, "value = " + value + ",key = " + key);
        switch (key) {
            case "show_live_channel_no":
                isShowChannelNo = value;
                break;
            case "auto_change_source":
                isAutoChangeSource = value;
                break;
            case "up_down_reverse":
                isReverseUpDown = value;
                break;
            case "left_right_reverse":
                isReverseLeftRight = value;
                break;
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        LogUtil.i(TAG, "onAttached");
        readTipsCount();
        mP2pRetryDefaultCount = ChannelParser.getP2pRetryCount();
        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener());
        // Read before the live setting init and before being applied to the player below.
        mScaleSize = ScaleUtil.getScaleSize(mContext);

        if (ComponentContext.isCM) {
            initCMLiveSetting();
        } else {
            initLiveSetting();
        }
        if (getVideoPlayer() != null) {
            getVideoPlayer().changeScale(mScaleSize);
        }


        mLiveDBHelper = MainLiveDBHelper.getInstance(mContext);
        LogUtil.i(TAG, "plugin-->mLiveDBHelper = " + mLiveDBHelper);
        mRecodeHelper = new CustomChannelStore(mContext);

        // Controllers and database helpers exist before message 0 is queued.
        initController();
        mHandler.sendEmptyMessage(0);
        initAndRegisterReceiver();

    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
        LogUtil.i(TAG, "onResume-->");
        // Preferences are reloaded on every resume. Only this channel defaults showing channel
        // numbers to true.
        if ("live_diyomate".equals(mUmengChannel)) {
            isReverseUpDown = PreferenceUtil.getBoolean("up_down_reverse", true);
            isShowChannelNo = PreferenceUtil.getBoolean("show_live_channel_no", true);
        } else {
            isReverseUpDown = PreferenceUtil.getBoolean("up_down_reverse", true);
            isShowChannelNo = PreferenceUtil.getBoolean("show_live_channel_no", false);
        }
        isAutoChangeSource = PreferenceUtil.getBoolean("auto_change_source", true);
        isReverseLeftRight = PreferenceUtil.getBoolean("left_right_reverse", false);
        //是否显示开机宣传页
        if (PreferenceUtil.getBoolean("is_show_bootpage", true)) {
            PreferenceUtil.putBoolean("is_show_bootpage", false);
            LogUtil.i(TAG, "onResume-->isInitSuccess = " + isInitSuccess + ",isInitData = " + isInitData);
            if (isInitSuccess) {
                startToPlay();
            } else if (isInitData) {
                showLiveToast(mContext, mContext.getString(R.string.init_live_data_failure));
            }
        } else {
            boolean isSoLoaded = mVstLivePlayer.isInitSoLoad();
            LogUtil.i(TAG, "isInitSoLoad = " + isSoLoaded);
            // Later resumes restart playback only once the so libraries are loaded. Live modes 0
            // and 1 both reload the channel, and time shift resumes at the shift position.
            if (isSoLoaded) {
                hasGetPcCustom = initPcCustom();
                initCustomChannel();
                LogUtil.i(TAG, "mPlayerFlag = " + mPlayerFlag + ",mChannel = " + mChannel);
                if (mPlayerFlag == 0) {
                    changeChannel(mChannel, false);
                } else if (mPlayerFlag == 1) {
                    changeChannel(mChannel, false);
                } else if (mPlayerFlag == 2) {
                    changeTsPlay(getShiftPosition());
                }
            }
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Stops the buffer watch on its next tick.
        mIsCancelTimer = true;
        LogUtil.i(TAG, "onPause");
        if (getVideoPlayer() != null) {
            getVideoPlayer().pause();
            // Drops a pending message 15 before sending 16 (hide loading), so loading is not shown
            // again after the pause.
            mHandler.removeMessages(15);
            LogUtil.i(TAG, "onPause-->HIDE_LOADING");
            mHandler.sendEmptyMessage(16);
        }
        // The P2P stop runs off the calling thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                stopVJP2P();
            }
        });

        if (mPlayTime != 0) {
            mPlayTime = 0;
        }

        if (mDTVHelper != null) {
            mDTVHelper.stop();
        }


        if (getVideoPlayer() != null) {
            // Position saved at pause time.
            mSeekPosition = (int) getVideoPlayer().getPosition();
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        LogUtil.i(TAG, "onDetached isFromThird = " + mIsFromThird);
        hide();
        writeTipsCount();
        // Queued messages and callbacks are removed before the stores are closed and the receivers
        // unregistered.
        mHandler.removeCallbacksAndMessages(null);
        mRecommendHandler.removeCallbacksAndMessages(null);
        mRecodeHelper.close();
        mLiveDBHelper.close();
        unregisterReceiver();
        LiveController.getInstance().release();

        // A third-party launch exits SoManagerUtil entirely. Otherwise only its server is stopped.
        if (mIsFromThird) {
            SoManagerUtil.exit();
        } else {
            SoManagerUtil.stopSoServer();
        }

        if (mPlayAd != null) {
            mPlayAd.close();
            mPlayAd = null;
        }
    }


    /**
     * Builds a time-shift URL for a point timeOffset before the current time and hands it to the
     * handler as message 25.
     */
    class TimeShiftUrlTask implements Runnable {

        private String url = null;
        private int timeOffset;

        public TimeShiftUrlTask(String url, int time) {
            this.url = url;
            this.timeOffset = time;
        }

        @Override
        public void run() {
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url, TimeUtil.getCurrentTime(mContext) - timeOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);
            mHandler.sendMessage(mHandler.obtainMessage(25, finalUrl));
        }
    }


    class HideAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns ads off and shows the dynamic ads info with isRepeat false, only if both the
            // manager and the info exist.
            if ("com.brivelia.live.reserve.HideADReceiver".equals(intent.getAction())) {
                isShowAds = false;
                if (mDynamicAdsManager != null && mDynamicAdsInfo != null) {
                    mDynamicAdsManager.show(mDynamicAdsInfo, false);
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


}
