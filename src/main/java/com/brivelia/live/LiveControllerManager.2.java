package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.report.DailyTask;
import com.tvblack.tv.ad.iface.Ad;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.AppConfig;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.net.HttpRequester;
import com.brivelia.common.event.PlayEvent;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.StringUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftCMController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.playback.model.HuiboInfo;
import com.brivelia.live.playback.task.HuiboParseTask;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.player.notice.NoticeInfo;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;
import com.zxplayer.base.listener.PlayerListener;
import com.zxplayer.common.media.MediaSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Coordinates live, playback and time-shift playback and their overlays. All play steps are
 * chained as messages on mHandler: 20, 22 or 24 parse a url, 21, 23 or 25 handle the result, and
 * 26 hands the final url to the player.
 */
public class LiveControllerManager extends BaseLiveController
        implements LoadingPop.ILoadingControl, NoticePop.INoticeControl, LiveMainController.LiveControlListener,
        TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {
    private static final String TAG;

    public static final ChannelType ALL_TYPE;

    private static boolean ENABLE_AUTO_TEST_SOURCE;
    private static final SimpleDateFormat DAY_FORMAT;



    private EpgProgram mCurrentLiveEpg;

    private boolean mIsPreparedShowAd;
    private long mPauseTime;



    private long changeTime = 0L;


    class SpeedChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("live.intent.action.Speed_Changed_BROADCAST".equals(intent.getAction())) {
                // A broadcast without "SPEED" sets the speed to 0.
                mSpeed = intent.getIntExtra("SPEED", 0);
            }

        }
    }

    class PushPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(action)) {
                // The pushed url is stored before changeChannel, which replays the current
                // channel.
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }
        }

    }


    private VstLiveActivity mVstLivePlayer;
    private Ad mProgramAd;
    private Context mContext = null;
    private LiveMainController mMainController = null;
    private TimeShiftController mTsController = null;
    private TimeShiftCMController mTsCMController = null;
    private ArrayMap<EpgProgram, HuiboInfo> mHuiboMap = new ArrayMap<>();


    class TimeShiftUrlTask implements Runnable {

        private String url = null;
        private int timeOffset;

        public TimeShiftUrlTask(String url, int timeOffset) {
            this.url = url;
            this.timeOffset = timeOffset;
        }

        @Override
        public void run() {
            // Runs off the handler thread. Only the resulting url is handed back through message
            // 25, so player and view work stay on the handler thread.
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url, TimeUtil.getServerTime(mContext) - timeOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);
            mHandler.sendMessage(mHandler.obtainMessage(25, finalUrl));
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

    class HideAdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.reserve.HideADReceiver".equals(intent.getAction())) {
                // The flag is cleared even when the ads manager or info is null. Only the
                // visibility call needs both.
                isShowAds = false;
                if (mDynamicAdsManager != null && mDynamicAdsInfo != null) {
                    mDynamicAdsManager.setAdsVisible(mDynamicAdsInfo, false);
                }
            }
        }
    }

    /**
     * A channel picked by number falls back to this type when it belongs to no type.
     */
    private ChannelType mType = ALL_TYPE;
    private String mKeyNumString = "";
    public HuiboInfo mHuibo = null;
    private long mReserveChangeTime = 0L;
    private String mAdsData;
    private String mResumeUrl = null;
    private boolean mLiveMainShowing = false;
    private boolean isBuffering = false;
    private String mOriginPlayUrl = null;
    private String mFinalUrl;
    private boolean isInitData = false;
    private boolean isInitSuccess = false;
    private int mSeekPosition = 0;
    private boolean mIsShowPopupAd = true;
    private boolean mIsRepeatShow = true;
    private ViewGroup mAnchorView = null;
    private boolean isRetry = true;
    private boolean isLoadAdFinish = false;
    private boolean hasShowAd = false;
    private Handler mHandler = new Handler() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            obtainMessage();
            switch (msg.what) {
                case 51:
                    LogUtil.i(TAG, "AUTO_CHANGE_SOURCE =" + isAutoChangeSource);
                    break;
                case 0:
                    LogUtil.i(TAG, "handle-----------INIT_LIVE");
                    // The controller is attached and created on the handler thread before initTask
                    // is handed to a worker thread.
                    LiveController.getInstance().attach(mContext, LiveControllerManager.this).create(mContext, mAnchorView);
                    ThreadUtil.execute(initTask);
                    break;
                case 1:
                    LogUtil.i(TAG, "handle-----------INIT_RESULT");
                    isInitData = true;
                    // msg.obj must be a non-null Boolean. isInitData is set whether or not init
                    // succeeded.
                    isInitSuccess = (Boolean) msg.obj;
                    LogUtil.i(TAG, "result =" + isInitSuccess);
                    if (isInitSuccess) {
                        initArgs();
                        if (mVstLivePlayer != null) {
                            PopupAdManager.getInstance(mContext).setContainer(mVstLivePlayer.parentLayout).setActivity(mVstLivePlayer).setControllerManager(LiveControllerManager.this);
                        }
                    } else {
                        // The failure toast appears only when the "is_show_bootpage" preference is
                        // false. It defaults to true.
                        if (!PreferenceUtil.getBoolean("is_show_bootpage", true)) {
                            showLiveToast(mContext, mContext.getString(R.string.init_live_data_failure));
                        }
                    }
                    break;


                case 16: // hide loading
                    isBuffering = false;
                    long newChangeTime = LiveController.getInstance().resumeChannel(mReserveChangeTime, mHandler);
                    // -1 from resumeChannel means keep the existing reserve time.
                    if (newChangeTime != -1) {
                        mReserveChangeTime = newChangeTime;
                    }

                    break;

                case 20: // parse the channel's play url
                    // Loading is shown before parsing starts. The seek position is reset so a
                    // parsed live url starts from 0 unless message 21 supplies a duration.
                    mHandler.sendEmptyMessage(15);
                    // Reset again in message 21 once the parsed url arrives.
                    changeTime = SystemClock.elapsedRealtime();
                    mSeekPosition = 0;
                    String playUrl = (String) msg.obj;
                    mOriginPlayUrl = playUrl;
                    LogUtil.i(TAG, "mOriginPlayUrl-->" + mOriginPlayUrl);
                    PlayEvent.PLAY_PARSE.logMessage("需要解析的地址 : " + playUrl);
                    // Without a current channel or a url, nothing is parsed. Only a toast is shown
                    // and the parse event is logged.
                    if (mChannel != null && playUrl != null) {
                        ThreadUtil.execute(new ChannelUrlParseTask(mChannel, playUrl));
                    } else {
                        showLiveToast(mContext, mContext.getString(R.string.parse_live_url_error));
                        PlayEvent.PLAY_PARSE.logStep("解析异常");
                    }

                    break;
                case 12:
                    LogUtil.i(TAG, "handle-----------SHOW_NUMKEY");
                    int num = msg.arg1;
                    LiveController.getInstance().showNumKey(num);
                    break;
                case 13:
                    LogUtil.i(TAG, "handle-----------HIDE_NUMKEY");
                    LiveController.getInstance().hideNumKey();
                    break;
                case 14: // change to the channel typed with the number keys
                    int value = 0;
                    try {
                        // An empty or non-numeric buffer throws here. The early return leaves
                        // mKeyNumString as it was and schedules no hide of the number key.
                        value = Integer.parseInt(mKeyNumString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    mKeyNumString = "";
                    // Typing the current channel number changes nothing, but the number key still
                    // hides after 2 s.
                    if (mChannel == null || value != mChannel.number) {
                        LiveChannel temp = getChannelByVidOrNum(value);
                        if (temp != null) {
                            LiveChannel bakChannel = mChannel;
                            mChannel = temp;
                            // The current type is kept if the new channel belongs to it. Otherwise
                            // the new channel's first type is used, or ALL_TYPE when it has none.
                            if (!mChannel.types.contains(mType)) {
                                if (temp.types.size() > 0) {
                                    mType = temp.types.get(0);
                                } else {
                                    mType = ALL_TYPE;
                                }
                            }
                            if (mChannel != null) {
                                // Stamped before changeChannel, so the buffering display (15) and
                                // resumeChannel (16) see this switch time.
                                mReserveChangeTime = SystemClock.elapsedRealtime();
                                changeChannel(mChannel, false);
                            }
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(13, 2000);
                    break;
                case 15: // show loading
                    isBuffering = true;
                    LiveController.getInstance().showBuffering(mContext, mAnchorView, mReserveChangeTime);
                    break;
                case 21: // handle a parsed play url
                    hideBanAndNotice();
                    String urlKey = (String) msg.obj;
                    int duration = msg.arg1;
                    if (isErrorUrl(urlKey)) {
                        LogUtil.i(TAG, "handleLivePlayerError-->PLAY_LIVE_URL--->playUrl = " + urlKey);
                        // Cleared before handling so that this error path is marked as no-retry.
                        isRetry = false;
                        handleLivePlayerError();
                        break;
                    } else if (urlKey != null && urlKey.startsWith("notice://")) {

                        try {
                            if (ENABLE_AUTO_TEST_SOURCE) {
                                changeChannel(false);
                            }
                            NoticeInfo notice = NoticeInfo.parse(urlKey.replace("notice://", ""));
                            if (notice != null) {
                                showNotice(notice);
                                if (mChannel != null && mType != null) {
                                    DailyTask.report(mContext, getFrom(mChannel) + "|&" + mType.name + "|&" + mChannel.name, getFrom(mChannel) + "|&" + mType.name + "|&" + mChannel.name, mChannel, mType, false);
                                }

                                if (getVideoPlayer() != null) {
                                    getVideoPlayer().stop();
                                }
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // A "{duration}" marker splits the key into the play url and a number that
                    // replaces arg1. For example, "a.m3u8{duration}120" plays "a.m3u8" with 120.
                    // With nothing after the marker, split drops the empty tail, splits[1] throws,
                    // and arg1 is kept.
                    if (urlKey != null && urlKey.contains("{duration}")) {
                        String[] splits = urlKey.split("\\{duration\\}");
                        urlKey = splits[0].trim();
                        try {
                            duration = Integer.parseInt(splits[1]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    long finalTime = SystemClock.elapsedRealtime();
                    changeTime = finalTime;
                    // The duration travels as arg1 and becomes mSeekPosition in message 26.
                    sendMessage(obtainMessage(26, duration, 0, urlKey));
                    break;
                case 22: // parse the playback url
                    hideBanAndNotice();
                    callVstLivePlayerHideImg400();
                    mHandler.sendEmptyMessage(15);
                    mSeekPosition = 0;
                    EpgProgram program = (EpgProgram) msg.obj;
                    if (program != null) {
                        mOriginPlayUrl = program.url;
                        LogUtil.i(TAG, "playback_url = " + mOriginPlayUrl);
                        ThreadUtil.execute(new HuiboParseTask(program, mHuiboMap, mHandler));
                    } else {
                        showLiveToast(mContext, mContext.getString(R.string.parse_playback_url_error));
                        LogUtil.i(TAG, "PARSE_PLAYBACK_URL-->HIDE_LOADING");
                        mHandler.sendEmptyMessage(16);
                        mPlayerFlag = 0;
                    }
                    break;
                case 23: // show playback
                    hideBanAndNotice();
                    callVstLivePlayerHideImg400();
                    LiveController.getInstance().prepare(mContext).showPlayback(mContext, mAnchorView);
                    mHuibo = (HuiboInfo) msg.obj;
                    LogUtil.i(TAG, "mHuibo = " + mHuibo);
                    if (mHuibo != null) {
                        String playUrl1 = mHuibo.getPlayUrl();
                        LogUtil.i(TAG, "playUrl = " + playUrl1);
                        // An empty play url goes to the same handler as a missing HuiboInfo.
                        if (!TextUtils.isEmpty(playUrl1)) {
                            sendMessage(obtainMessage(26, 0, 0, playUrl1));
                        } else {
                            playBackAddressExection();
                        }
                    } else {
                        playBackAddressExection();
                    }
                    break;
                case 25: // show time shift
                    LiveController.getInstance().prepareTimeShift(mContext).showTimeShift(mContext, mAnchorView);
                    String finalUrl = (String) msg.obj;
                    sendMessage(obtainMessage(26, 0, 0, finalUrl));
                    break;
                case 24: // parse the time shift url
                    mHandler.sendEmptyMessage(15);
                    mSeekPosition = 0;
                    String playUrl2 = (String) msg.obj;
                    mOriginPlayUrl = playUrl2;
                    // arg1 is subtracted from the server time in TimeShiftUrlTask on a worker
                    // thread. The url comes back as message 25.
                    int timeOffset = msg.arg1;
                    ThreadUtil.execute(new TimeShiftUrlTask(playUrl2, timeOffset));
                    break;
                case 26: // play the final url
                    callVstLivePlayerHideImg400();
                    // Message 15 is only queued here and runs after this handler returns. It
                    // therefore sets isBuffering back to true after the false below.
                    mHandler.sendEmptyMessage(15);
                    Object playUrl3 = msg.obj;
                    isBuffering = false;
                    if (playUrl3 != null) {
                        mFinalUrl = (String) playUrl3;
                        LogUtil.i(TAG, "mFinalUrl = " + mFinalUrl);
                        try {
                            // An opaque uri makes getQueryParameter throw
                            // UnsupportedOperationException. In that case mAdsData keeps the value
                            // from the previous url.
                            Uri uri = Uri.parse(mFinalUrl);
                            mAdsData = uri.getQueryParameter("banFragment");
                        } catch (UnsupportedOperationException e2) {
                            e2.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(mAdsData)) {
                            mAdsData = StringUtil.formatBanFragment(mAdsData);
                        }

                        LogUtil.i(TAG, "big-ban=" + mAdsData + ",big-finalUrl=" + mFinalUrl);
                        mResumeUrl = null;
                        mSeekPosition = msg.arg1;
                        if (getVideoPlayer() != null) {
                            // Decoder 102 is never carried into a new url. Special urls always get
                            // 101, whatever was chosen before.
                            if (mPlayerDecoder == 102) {
                                mPlayerDecoder = 100;
                            }
                            if (ChannelParser.isSpecialUrl(mFinalUrl)) {
                                mPlayerDecoder = 101;
                            }
                            // Returns before setVideoPath, so nothing starts playing on a closing
                            // activity.
                            if (mVstLivePlayer.isFinishing()) {
                                return;
                            }
                            LogUtil.i(TAG, "mDecodeType = " + mDecodeType + ",finalUrl = " + mFinalUrl + " mPlayerDecoder = " + mPlayerDecoder);
                            getVideoPlayer().setDecodeType(mPlayerDecoder);
                            Log.e(TAG, "设置播放地址");

                            PlayEvent.PLAY_CHANNEL.logMessage("设置播放地址: " + mFinalUrl);
                            getVideoPlayer().setVideoPath(new MediaSource(mFinalUrl, null));
                            checkPlayerState();

                        }

                    }
                    break;
                case 30:
                    LogUtil.i(TAG, "handle-----------SHOW_EPG_WINDOW");
                    // A pending hide is dropped, so every show restarts the 8-second hide timer.
                    removeMessages(31);
                    int AutoHide = msg.arg1;
                    // The window opens only while no wheel EPG, live main, time shift or edit pop
                    // is showing, a channel is set and mPlayerFlag is 0.
                    if (!isShowing("wheelEpgController") && !isShowing("liveMainController") && !isShowing("timeShiftController") && !isEditPopShowing() && mChannel != null && mPlayerFlag == 0) {
                        EpgProgram currentEpg = peekCurrentEpg(mChannel);
                        EpgProgram nextEpg = peekNextEpg(mChannel);
                        LogUtil.i(TAG, "channel = currentEpg = " + currentEpg + "nextEpg = " + nextEpg);
                        LiveController.getInstance().setAdFinished(isLoadAdFinish);
                        LiveController.getInstance().showEpgWindow(mContext, mAnchorView, mChannel, currentEpg, nextEpg);
                        // The ad is shown only once loaded. hasShowAd lets message 31 know it must
                        // be closed.
                        if (isLoadAdFinish && mProgramAd != null) {
                            mProgramAd.show();
                            hasShowAd = true;
                        }
                        mHandler.sendEmptyMessageDelayed(31, 8 * 1000);
                    }
                    break;
                case 31:
                    LogUtil.i(TAG, "handle-----------HIDE_EPG_WINDOW");
                    LiveController.getInstance().hideEpgWindow();
                    // The ad is closed and loaded again only after it was actually shown. The
                    // flags are cleared first, so the next window waits for the new load.
                    if (isLoadAdFinish && mProgramAd != null && hasShowAd) {
                        isLoadAdFinish = false;
                        hasShowAd = false;
                        mProgramAd.close();
                        initProgramAd();
                    }
                    break;
                case 60: // show live main
                    // Both pending show and hide are dropped, so repeated requests show once and
                    // restart the 3-second hide.
                    removeMessages(61);
                    removeMessages(60);
                    LiveController.getInstance().prepareLiveMain(mContext).showLiveMain(mContext, mAnchorView);
                    sendEmptyMessageDelayed(61, 3000);
                    break;
                case 61: // hide live main
                    LiveController.getInstance().hideLiveMain();
                    break;
                case 32: // update the epg window text
                    LiveChannel channel = (LiveChannel) msg.obj;
                    String index = msg.arg1 + "";
                    LogUtil.i(TAG, "channel.NAME = " + channel.name);
                    if (mLiveMainShowing) {
                        mMainController.notifyEpgsIfSelected(channel, index);
                    }

                    setEpgWindowText();
                    break;
                case 62: // time shift tip
                    if (AppConfig.TS_TIP_ENABLED && mPlayerFlag == 0) {
                        showTsTip();
                    }
                    break;
                case 63: // hide time shift tip
                    ((VstLiveActivity) mContext).hideTsTip();
                    if (mTsController != null) {
                        mTsController.hideTip();
                    }
                    if (mTsCMController != null) {
                        mTsCMController.hideTip();
                    }
                    break;
                case 33:
                    LogUtil.i(TAG, "handle-----------NEED_FUTURE_EPG");

                    if (mChannel == null || mPlayerFlag != 0) {
                        break;
                    }
                    long currentTime = TimeUtil.getServerTime(mContext);
                    String today = DAY_FORMAT.format(new Date(currentTime));
                    ArrayList<EpgProgram> livePrograms = getEpgsByDate(mChannel, today);
                    if (livePrograms != null && livePrograms.size() > 0) {
                        int size = livePrograms.size();
                        int currentIndex = 0;
                        for (int i = size - 1; i >= 0; i--) {
                            if (livePrograms.get(i).compareTime(currentTime) == 0) {
                                currentIndex = i;
                                break;
                            }
                        }

                        // Walking from the end means the last entry whose compareTime against now
                        // is 0 wins. If none matches, currentIndex stays 0, so entry 1 is taken as
                        // next. When the match is the final entry of the day, nothing is
                        // rescheduled and this check chain stops.
                        if (currentIndex == size - 1) {//已经是最后一个了,不需要再取下一个节目epg了
                            break;
                        }

                        EpgProgram nextLiveProgram = livePrograms.get(currentIndex + 1);
                        long deltaTime = nextLiveProgram.start - currentTime;
                        LogUtil.i(TAG, "deltaTime = " + deltaTime);
                        // Example: the next program starts in 30 s (deltaTime 30000). The EPG
                        // window opens now with arg1 = 1. If that program is 60 s or shorter, the
                        // next check runs 10 s after it starts (40000 ms). Otherwise it runs one
                        // minute before it ends.
                        if (deltaTime <= 60 * 1000) {//不超过1分钟
                            sendMessage(obtainMessage(30, 1, 0));
                            if (currentIndex + 2 < size) {//后面还有节目,判断下一个节目是否不超过1分钟
                                if (nextLiveProgram.end - nextLiveProgram.start <= 60 * 1000) {//下一个节目开始10秒后再检查
                                    sendEmptyMessageDelayed(33, 10 * 1000 + deltaTime);
                                } else {//下一个节目结束前1分钟再检查
                                    long postDelay = nextLiveProgram.end - currentTime;
                                    sendEmptyMessageDelayed(33, postDelay - 1 * 60 * 1000);
                                }
                            }

                        } else {
                            // Example: the next program starts in 5 minutes (300000 ms), so the
                            // next check runs in 240000 ms, one minute before the change.
                            deltaTime = deltaTime - 1 * 60 * 1000;//比节目变化时间提前一分钟
                            LogUtil.i(TAG, "NEED_FUTURE_EPG-->deltaTime = " + deltaTime);
                            sendEmptyMessageDelayed(33, deltaTime);
                        }
                    }

                    break;
                case 72: // epg info requested for a channel
                    if (liveChanelEquals(mChannel, (LiveChannel) msg.obj)) {
                        LogUtil.i(TAG, "requestEpgInfo --- getCurrentEpg");
                        getCurrentEpg();
                    }
                    break;

                case 75: // popup ad
                    LogUtil.i(TAG, "popupmsg --= " + (Boolean) msg.obj + ",,,,mIsShowPopupAd = " + mIsShowPopupAd + ",,,,mIsPrepared = " + mIsPreparedShowAd + ",,,mIsRepeatShow = " + mIsRepeatShow);
                    // A true flag schedules the popup only with a channel and all three ad flags
                    // set. A false flag, or no channel, cancels any scheduled show.
                    if (mChannel != null && (Boolean) msg.obj) {
                        removeWelcome();
                        if (mIsShowPopupAd && mIsPreparedShowAd && mIsRepeatShow) {
                            PopupAdManager.getInstance(mContext).scheduleShow(mChannel.id);
                        }
                    } else {
                        PopupAdManager.getInstance(mContext).cancelShow();
                    }
                    break;
                case 76: // repeated popup ad
                    // msg.obj must be a Boolean here. true schedules the repeat and false cancels
                    // it.
                    if ((Boolean) msg.obj) {
                        PopupAdManager.getInstance(mContext).scheduleRepeat();
                    } else {
                        PopupAdManager.getInstance(mContext).cancelRepeat();
                    }
                    break;
                case 77:
                    if (mChannel != null) {
                        EpgProgram epg = mCurrentLiveEpg;
                        ChannelType type = mType;
                        LiveChannel current = mChannel;
                    }

                    break;
                case 78: // save the last live quality
                    LogUtil.i(TAG, "quality--mLastLiveQuality = " + mLastLiveQuality);
                    PreferenceUtil.put("last_live_quality", mLastLiveQuality);
                    PreferenceUtil.put(mChannel.id, mLastLiveQualityUrl);
                    break;
                case 73: // count the paused time
                    // Re-posts itself every 500 ms, adding 500 each time, until message 73 is
                    // removed. For example, six ticks give 3000 ms.
                    mPauseTime += 500;
                    sendEmptyMessageDelayed(73, 500);
                    break;
                case 70:
                case 71:
                    break;
                case 83: // report the played channel
                    // Only a LiveChannel payload is reported. The stats event and the parser call
                    // run on a worker thread.
                    if (msg.obj instanceof LiveChannel) {
                        final LiveChannel channel1 = (LiveChannel) msg.obj;
                        LogUtil.i(TAG, "play -" + channel1.name);
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("channelType", channel1.type);
                                map.put("channelName", channel1.name);
                                map.put("channelNameID", channel1.name + "_" + channel1.id);
                                String source = SoManagerUtil.getSourceByUrl(mOriginPlayUrl);
                                map.put("source", source);

                                map = HttpRequester.encodeParams(map);
                                MobclickAgent.onEvent(mContext, "live_xiaowei_play_count_new", map);
                                String url = channel1.url;
                                if (!TextUtils.isEmpty(url)) {
                                    Bundle data = new Bundle();
                                    data.putString("url", url);
                                    data.putString("name", channel1.name);
                                    data.putString("source", source);
                                    data.putBoolean("isFromWifi", channel1.fromWifi);
                                    ChannelParser.parse(data);
                                }
                            }
                        });
                        // Channels with shopType 1 also send a separate shop play event.
                        if (1 == channel1.shopType) {
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayMap<String, String> map = new ArrayMap<>();
                                    map.put("channelType", channel1.type);
                                    map.put("channelName", channel1.name);
                                    map.put("channelNameID", channel1.name + "_" + channel1.id);
                                    map.put("channelID", channel1.id);
                                    MobclickAgent.onEvent(mContext, "live_xw_shop_play_count", map);
                                }
                            });

                        }
                    }
                    break;

            }
        }
    };

}
