package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.common.trace.TraceLog;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.pref.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.dtv.DtvHelper;
import com.brivelia.live.helper.TestLogHelper;
import com.brivelia.live.huibo.data.HuiboInfo;
import com.brivelia.live.popupad.PopupAdManager;
import com.xw.app.main.R;
import com.zxplayer.base.listener.PlayerListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl,NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {

    private static final String TAG;
    private Context mContext = null;
    private ChannelType mType = ALL_TYPE;
    private int mWheelEpgKeyCode = -1;
    public HuiboInfo mHuibo = null;
    private DtvHelper mDTVHelper;
    private boolean isReverseUpDown = false;
    private long mReserveChangeTime = 0L;
    private String mPushUrl = null;

    private int mShiftPosition = 0;
    private boolean isBuffering = false;

    private long mPauseTime = 0;
    private long mStartTime = 0L;

    private static final SimpleDateFormat DAY_FORMAT;
    private ArrayList<Integer> mInvalidLiveSources = new ArrayList<Integer>();
    private ArrayList<Integer> mInvalidTsSources = new ArrayList<Integer>();
    private int mAutoChangeSourceTime = 8000;

    private int mPlaySuccessCount = 0;
    private boolean mIsRepeatShow = true;
    private boolean isShowAds = false;
    private boolean mIsPreparedShowAd;
    private int mLastChangeKey = KeyEvent.KEYCODE_DPAD_UP;
    private String mAdsData;

    public static final ChannelType FAV_TYPE;
    public static final ChannelType CUSTOM_TYPE;
    private boolean mIsEnableAutoNextChannel = false;

    private EpgProgram mCurrentLiveEpg;

    private static boolean ENABLE_AUTO_TEST_SOURCE;
    private LiveChannel mLastChannel = null;
    private boolean isRetry = true;//控制是否重试，默认重试一次
    private int mP2pRetryCount = 0;
    private int mP2pRetryDefaultCount = 0;

    class PushPlayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(intent.getAction())) {
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }
        }
    }

    class SpeedChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("live.intent.action.Speed_Changed_BROADCAST".equals(intent.getAction())) {
                mSpeed = intent.getIntExtra("SPEED", 0);
            }
        }
    }

    class HideAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.HideADReceiver".equals(intent.getAction())) {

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

    // Resolves the time-shift url for the given offset and hands it to the handler
    class TimeShiftUrlTask implements Runnable {
        private String mUrl = null;
        private int mOffset;

        public TimeShiftUrlTask(String url, int offset) {
            mUrl = url;
            mOffset = offset;
        }

        @Override
        public void run() {
            String timerShiftUrl = SoManagerUtil.getTimerShiftUrl(mUrl, TimeUtil.currentTime(mContext) - mOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + timerShiftUrl);
            mHandler.sendMessage(mHandler.obtainMessage(25, timerShiftUrl));
        }
    }


    private void changeChannelUpOrDown(int keyCode) {
        LiveController.getInstance().onChannelSwitch();
        MobclickAgent.onEvent(mContext, "30param_live_count", "上下键换台");
        if (isReverseUpDown) {
            boolean leftOrRight = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            mReserveChangeTime = SystemClock.elapsedRealtime();
            changeChannel(leftOrRight);
        } else {
            mWheelEpgKeyCode = keyCode;
            show("wheelEpgController", 2500);
        }
    }

    private void printTestLog(String log) {
        if (log != null) {
            LogUtil.i("robin", log);
            TestLogHelper.getInstance(mContext).write(log);
        }
    }


    private int getIndexOfChannel(ChannelType type, LiveChannel channel) {
        if (type == null || channel == null) {
            return 0;
        }

        ArrayList<LiveChannel> arr = getChannelsByType(type);

        if (arr != null) {
            return arr.indexOf(channel);
        } else {
            return 0;
        }
    }

    private void changeChannel(LiveChannel channel) {
        mLastChangeKey = KeyEvent.KEYCODE_CHANNEL_UP;
        changeChannel(channel, true);
    }

    public void changeChannel(boolean leftOrRight) {
        if (mChannel != null) {
            ArrayList<LiveChannel> arr = getChannelsByType(mType);
            if (arr != null && arr.size() > 0 && arr.contains(mChannel)) {
                final int count = arr.size();
                int index = arr.indexOf(mChannel);
                int step = leftOrRight ? -1 : 1;

                if (step > 0 && index == count - 1 && ENABLE_AUTO_TEST_SOURCE) {
                    ENABLE_AUTO_TEST_SOURCE = false;
                    printTestLog("-----------自动测试结束--总共" + count + "个频道--系统时间:" + new Date(TimeUtil.currentTime(mContext)).toLocaleString() + "-------model:" + Build.MODEL + "------------\n\n\n");
                    return;
                }

                index = (index + step + count) % count;
                LiveChannel channel = null;

                LogUtil.i(TAG, "isHide-->newIndex = " + index +",size= "+count);
                for (int n = 0; n < count; n++) {
                    channel = arr.get(index);
                    LogUtil.i(TAG, "channel = " + channel);
                    if (channel.isHide) {
                        index = (index + step + count) % count;
                        LogUtil.i(TAG, "isHide-->newIndex = " + index);
                    } else {
                        break;
                    }
                }
                changeChannel(channel, false);
            }
        }
    }

    public void changeChannel(LiveChannel channel, boolean withDelay) {
        try {

            if (mLastChannel != null && mStartTime > 0) {
                LogUtil.i(TAG, "big--pause-->" + mPauseTime);
                long runtime = System.currentTimeMillis() - mStartTime - mPauseTime;
                playAnalytic(mLastChannel, runtime);
                mStartTime = 0;
            }

            mLastChannel = channel;

            if (channel != null) {
                String ukey = mType.name;
                if ("网络".equals(channel.typeName)) {
                    ukey = "用户自定义";
                }
                if (FAV_TYPE.equals(mType)) {
                    ukey = "我的收藏";
                }
                if (CUSTOM_TYPE.equals(mType)) {
                    ukey = "自建频道";
                }
                analyticCategory(ukey);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        mPlaySuccessCount = 0;

        mIsEnableAutoNextChannel = true;
        mCurrentLiveEpg = null;
        isShowAds = false;
        mIsPreparedShowAd = false;
        mIsRepeatShow = true;
        hideBanAndNotice();
        mHandler.sendMessage(mHandler.obtainMessage(75, false));
        mHandler.sendMessage(mHandler.obtainMessage(76, false));

        try {
            if (channel != null) {
                resetPlayerDecoder();

                String epgADUrl = SoManagerUtil.channelBarLogo(channel.id);
                LogUtil.i(TAG, "requestEpgInfo --- getCurrentEpg");

                final long now = TimeUtil.currentTime(mContext);
                final String day = DAY_FORMAT.format(new Date(now));


                LogUtil.i(TAG, "requestEpgInfo --mName = " + channel.name);

                getEpgInfo(channel, day, now);

                // 在子线程中请求前后两个频道的节目单
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<LiveChannel> arr = getChannelsByType(mType);
                        if (arr != null && arr.size() > 0 && arr.contains(channel)) {
                            final int count = arr.size();
                            int index = arr.indexOf(channel);
                            int next = (index - 1 + count) % count;
                            int left = (index + 1 + count) % count;

                            LiveChannel lastChannel = arr.get(next);
                            LiveChannel nextChannel = arr.get(left);

                            LogUtil.i(TAG, "requestEpgInfo --mName = " + lastChannel.name);
                            LogUtil.i(TAG, "requestEpgInfo --mName = " + nextChannel.name);

                            getEpgInfo(lastChannel, day, now);
                            getEpgInfo(nextChannel, day, now);
                        }
                    }
                });

                LogUtil.i(TAG, "epgADUrl = " + epgADUrl);

                LiveController.getInstance().bind(mContext, getVideoPlayer(), epgADUrl, mHandler).loadEpgAD();

                if (!isReverseUpDown) {
                    LogUtil.i(TAG, "isReverseUpDown = " + isReverseUpDown);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(30, 0, 0), 2600);
                } else {
                    LogUtil.i(TAG, "isReverseUpDown = " + isReverseUpDown);
                    mHandler.sendMessage(mHandler.obtainMessage(30, 0, 0));
                }

                callVstLivePlayerHideImg400();
                mAdsData = null;

                LogUtil.i(TAG, "changeChannle channel=" + channel);

                LiveController.getInstance().onChannelSwitch();
                if (!ComponentContext.isCM) {
                    LiveController.getInstance().resetAds();
                }

                LiveChannel preChannel = this.mChannel;

                mPlayerFlag = 0;
                mChannel = channel;

                mShiftPosition = 0;
                isBuffering = false;

                clearHuibo();
                clearTimeShift();

                mHandler.sendEmptyMessage(61);

                mHandler.sendEmptyMessage(13);
                LogUtil.i(TAG, "showPopupAd-HIDE_EPG_WINDOW");
                mHandler.sendEmptyMessage(31);

                if (preChannel.isDtv) {
                    Log.d(TAG, "casey-preChannel.isDtv=" + mChannel.isDtv);
                    if (mChannel.isDtv) {
                        getVideoPlayer().stop();
                        mDTVHelper.switchChannel(mChannel);
                        mHandler.sendEmptyMessage(15);
                        LogUtil.i(TAG, "isDtv-->HIDE_LOADING");
                        mHandler.sendEmptyMessageDelayed(16, 2500);
                        return;
                    }
                    mDTVHelper.stopPlay();
                } else if (mChannel.isDtv) {
                    getVideoPlayer().stop();
                    mDTVHelper.playChannel(mChannel);
                    mHandler.sendEmptyMessage(15);
                    LogUtil.i(TAG, "isDtv-->HIDE_LOADING");
                    mHandler.sendEmptyMessageDelayed(16, 2500);
                    return;
                }

                mAutoChangeSourceTime = 8000;//重新启动播放轮询
                isRetry = true;
                mP2pRetryCount = mP2pRetryDefaultCount;
                LiveController.getInstance().resetRetry();
                mInvalidLiveSources.clear();
                mInvalidTsSources.clear();

                String url = null;

                if (mPushUrl != null) {
                    url = mPushUrl;
                    mPushUrl = null;
                } else {
                    int count = channel.sources == null ? 0 : channel.sources.length;
                    if (count > 0) {

                        if(channel.sourceIndex >= count || channel.sourceIndex < 0) {
                            channel.sourceIndex = 0;
                        }

                        url = channel.sources[channel.sourceIndex];

                        String saveUrl = PreferenceUtil.getString(channel.id, "");
                        String defQua = PreferenceUtil.getString("last_live_quality", "");

                        if (!TextUtils.isEmpty(saveUrl)) {
                            boolean isNeedChange = true;
                            int temp = 0;

                            for (int i = 0; i < count; i++) {
                                String source = channel.sources[i];
                                if (TextUtils.equals(source, saveUrl)) {
                                    isNeedChange = false;
                                    channel.sourceIndex = i;
                                    url = source;
                                    break;
                                }

                                if (source.contains(defQua) && TextUtils.isEmpty(url)) {
                                    temp = i;
                                    url = source;
                                }
                            }

                            if (isNeedChange) {
                                channel.sourceIndex = temp;
                            }

                        } else {
                            if (!TextUtils.isEmpty(defQua)) {
                                for (int i = 0; i < count; i++) {
                                    String source = channel.sources[i];
                                    if (source.contains(defQua)) {
                                        url = source;
                                        channel.sourceIndex = i;
                                        break;
                                    }
                                }
                            }
                        }

                        channel.playUrl = url;
                    }
                }

                LogUtil.i(TAG, "url = " + url + ",index = " + channel.sourceIndex);

                if (isChangeDecode) {
                    url = getDecodeUrl(url, true);
                } else {
                    url = getDecodeUrl(url);
                }

                int delay = 0;

                if (withDelay) {
                    delay = 50;
                } else {
                    delay = 0;
                }

                TraceLog.PLAY_CHANNEL.log(" channel -> " + channel.name + " , source :" + channel.sourceIndex + " ,url : " + url);

                mHandler.sendMessageDelayed(mHandler.obtainMessage(20, url), delay);
                mHandler.removeMessages(77);
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            isChangeDecode = false;
        }
    }

    @Override
    public void changeTsPlay(int lastLocation) {
        PopupAdManager.getInstance(mContext).dismiss();
        if (mChannel != null && mChannel.tsSources != null && mChannel.tsSources.length > 0) {
            mPlayerFlag = 2;
            mHandler.removeCallbacksAndMessages(null);

            mHandler.sendEmptyMessage(13);

            LogUtil.i(TAG, "showPopupAd--HIDE_EPG_WINDOW");
            mHandler.sendEmptyMessage(31);
            mHandler.sendEmptyMessage(61);

            mAutoChangeSourceTime = 8000;
            isRetry = true;
            LiveController.getInstance().resetRetry();

            String url = mChannel.tsSources[mChannel.tsIndex];
            LogUtil.i(TAG, "ts-->tsValue = " + lastLocation + ",url = " + url);
            Message msg = mHandler.obtainMessage(24, lastLocation, 0, url);
            mHandler.sendMessage(msg);
        }
    }

    private String getDecodeUrl(String url) {
        return getDecodeUrl(url, false);
    }

    private String getDecodeUrl(String url, boolean isChangeDecodeMethod) {

        if (mDecodeType == 102) {
            if (url.startsWith("soft:")) {
                url = url.substring(5);
                mPlayerDecoder = 101;
            }
        }

        return url;
    }


    private void clearHuibo() {
        try {
            mHuibo = null;
            LiveController.getInstance().clearHuibo();
            if (isShowing("seekController")) {
                hide("seekController");
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void clearTimeShift() {
        try {
            LiveController.getInstance().clearTimeShift();
            if (isShowing("timeShiftController")) {
                hide("timeShiftController");
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void retryPlay() {
        isRetry = false;
        if (mPlayerFlag == 0) {
            String url = mChannel.sources[mChannel.sourceIndex];
            if (!TextUtils.isEmpty(url) && !url.startsWith("soft:") && mDecodeType == 102) {
                if (100 == mPlayerDecoder) {
                    mPlayerDecoder = 101;
                } else {
                    mPlayerDecoder = 100;
                }
            }
            url = getDecodeUrl(url);
            mHandler.sendMessage(mHandler.obtainMessage(20, url));
        } else if (mPlayerFlag == 2) {
            String url = mChannel.tsSources[mChannel.tsIndex];
            mHandler.sendMessage(mHandler.obtainMessage(24, getShiftPosition(), 0, url));
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(51), 6000);
    }

    private void handleLivePlayerError() {
        if (mChannel != null && !mChannel.isDtv) {
            if (mPlayerFlag == 0) {
                //直播状态先重试再换源
                LogUtil.i(TAG, "handleLivePlayerError isRetry = " + isRetry + " enable go nextChannel = " + mIsEnableAutoNextChannel);
                if (isRetry) {
                    retryPlay();
                } else {
                    if (ENABLE_AUTO_TEST_SOURCE) {
                        if (mChannel != null && mChannel.sources != null) {
                            autoChangeSource(true, (mChannel.sourceIndex + 1) % mChannel.sources.length, false);
                        } else {
                            changeChannelUpOrDown(KeyEvent.KEYCODE_DPAD_UP);
                        }
                        return;
                    }

                    Integer index = mChannel.sourceIndex;
                    if (!mInvalidLiveSources.contains(index)) {
                        mInvalidLiveSources.add(index);
                    }
                    int count = mChannel.sources.length;


                    if (mInvalidLiveSources.size() < count) {

                        int next = (mChannel.sourceIndex + 1) % count;
                        while (mInvalidLiveSources.contains(next) && next != mChannel.sourceIndex) {
                            next = ((++next) % count);
                        }
                        mIsCancelTimer = true;
                        changeLiveSource(next, true);

                    } else if (mIsEnableAutoNextChannel) {

                        noticePlayFail();

                        boolean leftOrRight;
                        if (mLastChangeKey == KeyEvent.KEYCODE_CHANNEL_UP) {
                            leftOrRight = true;
                        } else {
                            leftOrRight = false;
                        }

                        changeChannel(leftOrRight);
                        showLiveToast(mContext, mContext.getString(R.string.live_channel_error));

                        if (ENABLE_AUTO_TEST_SOURCE) {
                            printTestLog("robin111， " + mChannel.name + " " + mChannel.number + " " + mChannel.code + " " + mChannel.id + "  播放失败，自动切到下一个频道");
                        }
                    }
                }
            } else if (mPlayerFlag == 2) {

                if (isRetry) {
                    retryPlay();
                } else {
                    Integer index = mChannel.tsIndex;
                    if (!mInvalidTsSources.contains(index)) {
                        mInvalidTsSources.add(index);
                    }
                    int count = mChannel.tsSources.length;
                    if (mInvalidTsSources.size() < count) {
                        int next = (mChannel.tsIndex + 1) % count;
                        while (mInvalidTsSources.contains(next) && (next != mChannel.tsIndex)) {
                            next = ((++next) % count);
                        }

                        mIsCancelTimer = true;
                        changeTsSource(next);

                    } else {
                        LogUtil.i(TAG, "mChannel = " + mChannel.name + ",时移源无法播放，返回直播");
                        showLiveToast(mContext, mContext.getString(R.string.ts_error));
                        changeChannel(mChannel, false);
                    }
                }
            } else if (mPlayerFlag == 1) {
                playBackToLive();
            }
        }
    }

}
