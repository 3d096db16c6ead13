package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.nagasoft.player.UrlChanged;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.http.HttpRequester;
import com.brivelia.dev.common.pref.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.NumberParser;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;
import com.zxplayer.base.listener.PlayerListener;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 直播播放统筹控制类
 */
public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl,
        NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl,
        WheelEpgController.WheelEpgListener, PlayerListener {

    private static final String TAG = "LiveControllerManager";

    public static final ChannelType CUSTOM_TYPE = new ChannelType("频道", -100, "自建频道", "自建"); // 自定义频道标识
    public static final ChannelType ADD_SHARE_TYPE = new ChannelType("频道", -99, "添加分享码", "获取");// 添加分享码位置

    public static final ChannelType FAV_TYPE = new ChannelType("频道", -101, "我的收藏", "收藏");
    public static final ChannelType HOT_TYPE = new ChannelType("频道", -102, "热门频道", "热门");

    public static final ChannelType CITY_TYPE = new ChannelType("频道", -103, "省内频道", "省内");
    public static final ChannelType ALL_TYPE = new ChannelType("频道", -104, "全部频道", "全部");

    public static final ChannelType DTV_TYPE = new ChannelType("频道", -105, "数字电视", "数字");
    public static final ChannelType LOCAL_TYPE = new ChannelType("频道", -200, "本地测试", "本地");
    public static final ChannelType VIP_TYPE = new ChannelType("频道", -201, "会员测试", "本地");
    private static String ERROR_URL = "/logs/live?vid=%1$s&chname=%2$s&url=%3$s&ip=%4$s&area=%5$s&mac=%6$s&errorCode=%7$s";
    private final static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private TimeZone mChinaZone = TimeZone.getTimeZone("Asia/Shanghai");
    private Context mContext = null;
    private String mEpgLocalPath = null;
    private String mOriginPlayUrl = null;
    private int mChangeCount = 0; // 换源记数
    private String mArea = null;
    private long nextTime = 0;
    private long mPauseTime;
    private long mStartTime;
    private int mSecond;
    private Timer mOldTimer;
    private int mErrorCode;
    class PushPlayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(arg1.getAction())) {
                mPushUrl = arg1.getStringExtra("url");
                // Stores the pushed URL, then replays the current channel.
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
                // The flag is cleared even when no ad manager or ad info exists.
                isShowAds = false;
                if (mDynamicAdsManager != null && mDynamicAdsInfo != null)
                    mDynamicAdsManager.setAdsVisible(mDynamicAdsInfo, false);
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

        public TimeShiftUrlTask(String _url, int offset) {
            url = _url;
            timeOffset = offset;
        }

        @Override
        public void run() {
            // The offset is subtracted from the server time, not the device clock.
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url, TimeUtil.getServerTime(mContext) - timeOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);
            // The resulting URL goes back to mHandler as message 25.
            mHandler.sendMessage(mHandler.obtainMessage(25, finalUrl));
        }
    }

    static {
        // One background thread shared by every instance for the life of the process; it is never
        // quit.
        HandlerThread thread = new HandlerThread("live_epg");
        thread.start();
        mTaskHandler = new Handler(thread.getLooper());
        // ERROR_URL is not final so the base URL can be put in front of it once, when the class
        // loads.
        ERROR_URL = ApiConfig.getInstance().getBaseUrl() + ERROR_URL;
    }

    private static boolean ENABLE_AUTO_TEST_SOURCE = false;
    private static Handler mTaskHandler;
    private int mLastChangeKey = KeyEvent.KEYCODE_DPAD_UP;
    private long mShowAdTime = ChannelParser.getAdShowTime();
    private VstLiveActivity mVstLivePlayer;
    private Runnable handleError = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "handleLivePlayerError -->handleError");
            handleLivePlayerError();
        }
    };

    Runnable postErrorToServer = new Runnable() {
        @Override
        public void run() {
            // Nothing is sent without a channel and an original play URL; the request runs on a
            // ThreadUtil worker.
            if (mChannel != null && mOriginPlayUrl != null)
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The order of arguments must follow the %1$s to %7$s placeholders. Name,
                        // URL, area and device are URI-encoded; vid, ip and errorCode are inserted
                        // as they are.
                        String url = String.format(ERROR_URL, mChannel.vid, Uri.encode(mChannel.name),
                                Uri.encode(mOriginPlayUrl), DeviceInfo.getIp(mContext),
                                Uri.encode(DeviceInfo.getArea(mContext)), Uri.encode(Build.MODEL + "_" + Build.PRODUCT),
                                mErrorCode);
                        Map<String, String> heads = new HashMap<String, String>();
                        heads.put("user-agent", "vst_log");
                        HttpRequester.getInstance(mContext).doGet(url, heads);

                    }
                });

        }
    };
    private UrlChanged mVJCallback = new UrlChanged() {

        @Override
        public void onUrlChanged(String url) {
            mHandler.sendMessage(mHandler.obtainMessage(26, url));
        }
    };

    private Runnable initTask = new Runnable() {
        public void run() {
            // initData() runs on whichever thread runs this task; its result is sent as message 1.
            boolean result = LiveControllerManager.this.initData();
            LogUtil.i(TAG, "result = " + result);
            mHandler.sendMessage(mHandler.obtainMessage(1, result));
        }
    };
    private boolean mIsFirstInitCustom = true;

    private boolean mIsEnableAutoNextChannel = false; // 测试时打开自动切换下一频道的开关

    private LiveChannel mLastChannel = null; // 记录上一频道
    private boolean isRetry = true; // 是否自动重试
    private int mP2pRetryCount = 0;
    private int mP2pRetryDefaultCount = 0;
    private int mCustomChannelCount = -1; // 自建频道直播源数量
    private String mLastAnalyticTypeName = null;
    private Runnable mNextRunable = new Runnable() {

        @Override
        public void run() {
            if (ENABLE_AUTO_TEST_SOURCE) {
                Toast.makeText(mContext, "自动测试下一个源").show();
                if (mChannel != null && mChannel.sources != null) {
                    // Cycles through the sources, going back to index 0 after the last one.
                    int value = (mChannel.sourceIndex + 1) % mChannel.sources.length;
                    autoChangeSource(false, value, false);
                } else {
                    changeChannelUpOrDown(KeyEvent.KEYCODE_DPAD_UP);
                }
            }
        }
    };

    private Runnable mSavePlayRunnable = new Runnable() {
        @Override
        public void run() {
            ChannelType type = getLiveType();
            if (mChannel != null && type != null && "频道".equals(mChannel.category)) {
                // Play time excludes paused time, e.g. started 600000 ms ago with 120000 ms paused
                // gives 480000 ms.
                long playTime = System.currentTimeMillis() - mStartTime - mPauseTime;
                savePlayTime(mChannel.name, type.name, playTime);
            }
            // Schedules itself again every 60 s, whether or not anything was saved.
            postSaveLastPlayChannel(60 * 1000);
        }
    };
    private boolean isLoadAdFinish = false;
    private boolean hasShowAd = false;
    private boolean hasCloseAd = false;
    private boolean hasShowXfAd = false;

    private long playTime = 0;

    public LiveControllerManager(Context context) {
        super(context);
        setEnabled(true);
        mContext = context;
        // The context must be a VstLiveActivity, or this cast throws ClassCastException.
        mVstLivePlayer = (VstLiveActivity) mContext;
        // DAY_FORMAT is static, so every instance sets the same Asia/Shanghai zone on it.
        DAY_FORMAT.setTimeZone(mChinaZone);
        mEpgLocalPath = mContext.getFileStreamPath("mEpgObj").getAbsolutePath();
        mUmengChannel = Utils.getUmengChannel(mContext);
        mArea = getAreaStr();
        Log.d(TAG, "mUmengChannel1111=" + mUmengChannel);
    }

    public boolean isChangeDecod() {
        // True once more than 20000 ms have passed since the decode type last changed.
        return ((System.currentTimeMillis() - nextTime) > 20000);
    }

    @Override
    protected void setDecodeType(int value) {
        // nextTime only moves when the type really differs, so setting the same type again does
        // not restart the 20 s window.
        if (getVideoPlayer().getDecodeType() != value) {
            this.nextTime = System.currentTimeMillis();
        }
        super.setDecodeType(value);
    }

    private boolean isErrorUrl(String newUrl) {
        // Empty text and the literal strings "stop" and "NULL" all count as unusable URLs.
        return TextUtils.isEmpty(newUrl) || "stop".equals(newUrl) || "NULL".equals(newUrl);
    }

    private ImageView mWelcomeView;

    private void addWelcomeView() {
        RelativeLayout videoPanel = (RelativeLayout) getVideoPlayer().getParent();
        // Removes the view before adding it again so it is never attached twice; a failed removal
        // is ignored.
        if (mWelcomeView != null)
            try {
                videoPanel.removeView(mWelcomeView);
            } catch (Exception e) {
            }
        // Calling this again pushes message 80 back to 5 s from now.
        mHandler.removeMessages(80);
        mHandler.sendEmptyMessageDelayed(80, 5000);
        if (mWelcomeView == null) {
            mWelcomeView = new ImageView(mContext);
            mWelcomeView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        mWelcomeView.setScaleType(ImageView.ScaleType.CENTER);
        mWelcomeView.setPadding(ScreenParameter.getFitWidth(mContext, 500),
                ScreenParameter.getFitHeight(mContext, 217), 0, 0);
        mWelcomeView.setImageResource(R.drawable.ic_yaokong);
        videoPanel.addView(mWelcomeView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    private void removeWelcome() {
        if (mWelcomeView != null && mWelcomeView.getParent() != null) {
            RelativeLayout videoPanel = (RelativeLayout) getVideoPlayer().getParent();
            videoPanel.removeView(mWelcomeView);
        }
    }

    private void callVstLivePlayerHideImg400() {
        // The banner stays only for vid "10790".
        if (!"10790".equals(mChannel.vid))
            mVstLivePlayer.hideBanner();
    }

    private void playBackAddressExection() {
        showLiveToast(mContext, mContext.getString(R.string.play_playback_url_error));
        LogUtil.i(TAG, "PLAY_PLAYBACK_URL-->HIDE_LOADING");
        mHandler.sendEmptyMessage(16);
        LiveController.getInstance().release();
        // Sets mPlayerFlag back to 0, the live mode that timeout handling switches sources for.
        mPlayerFlag = 0;
    }

    @Override
    public void checkPlayerState() {
        if (isAutoChangeSource) {
            mSecond = 0;
            final Timer timer = new Timer();
            // Read once per check, so a changed preference only applies to the next
            // checkPlayerState call.
            final int TIMEOUT_SECOND = getTimeoutSecond();
            mIsCancelTimer = false;
            // Keeps the channel this check started for, so a later channel switch ends the timer.
            final LiveChannel channel = mChannel;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each timer cancels the previous one on its first tick, so only the newest
                    // check keeps counting the shared mSecond.
                    if (mOldTimer != null && !timer.equals(mOldTimer)) {
                        mOldTimer.cancel();
                    }
                    // Timer.cancel() does not stop the tick already running, so the rest of this
                    // tick still executes once after a channel change or a cancel request.
                    if (!liveChanelEquals(channel, mChannel) || mIsCancelTimer) {
                        timer.cancel();
                    }
                    mOldTimer = timer;
                    mSecond++;
                    int playState = getVideoPlayer().getCurrentState();
                    if (playState == 2 || playState == 3 || playState == 4 || playState == 5) {
                        timer.cancel();
                    }
                    // Runs once a second after a one-second delay. In states 0 or 1, reaching the
                    // timeout moves to another source; states 2 to 5 stop the timer without a
                    // switch.
                    if ((playState == 1 || playState == 0) && mSecond >= TIMEOUT_SECOND) {// 换源
                        Log.e(TAG, "超时换源");
                        // Resetting nextTime makes isChangeDecod() true at once after a timeout.
                        nextTime = 0;
                        mSecond = 0;
                        // The length check prevents a modulo by zero below.
                        if (mPlayerFlag == 0 && mChannel.sources.length > 0) { // 正在看直播
                            // Wraps around, e.g. sourceIndex 2 of 3 sources gives (2 + 1) % 3 = 0.
                            final int nextIndex = (mChannel.sourceIndex + 1) % mChannel.sources.length;
                            // The timer thread only computes the index; the switch itself is
                            // posted to mHandler.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    LiveControllerManager.this.autoChangeSource(true, nextIndex, true);
                                }
                            });
                        } else if (mChannel.tsSources != null && mChannel.tsSources.length > 0 && mPlayerFlag == 2) {
                            // 时移播放
                            final int nextIndex = (mChannel.tsSourceIndex + 1) % mChannel.tsSources.length;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    mChangeCount++;
                                    // After as many timeouts as there are time-shift sources,
                                    // playback returns to the live channel and the counter
                                    // restarts at 0.
                                    if (mChangeCount < mChannel.tsSources.length) {
                                        showLiveToast(mContext, mContext.getString(R.string.change_next_ts_sources));
                                        mIsSaveLastLiveQuality = false;
                                        changeTsSource(nextIndex);
                                    } else {
                                        showLiveToast(mContext, mContext.getString(R.string.timeout_return_live));
                                        mIsSaveLastLiveQuality = false;
                                        changeChannel(mChannel, false);
                                        mChangeCount = 0;
                                    }
                                }
                            });
                        }
                        // With mPlayerFlag 1 the timeout calls playBackToLive() instead of
                        // changing a source.
                        if (mPlayerFlag == 1) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    playBackToLive();
                                }
                            });
                        }
                        // A handled timeout ends this check; another watch needs another
                        // checkPlayerState call.
                        timer.cancel();
                    }
                    LogUtil.i(TAG, "playState:-----" + mSecond + "-----" + playState);
                }
            }, 1000, 1000);
        }
    }

    private void autoChangeSource(boolean isPlayFail, int nextIndex, boolean isChangeSouece) {
        if (ENABLE_AUTO_TEST_SOURCE) {
            String timeout_sec = PreferenceUtil.getString("connect_timeout", "15秒");
            String str_source = " 源" + (mChannel.sourceIndex + 1) + "/" + mChannel.sources.length + " ";
            String reason = "播放成功";
            if (isPlayFail) {
                if (isChangeSouece) {
                    reason = "播放源超时" + timeout_sec;
                } else {
                    reason = "播放源错误";
                }
            }
            Log.e(TAG, reason);
            printTestLog((isPlayFail ? "sean333, " : "sean222, ") + mChannel.name + " " + mChannel.channelNum + " "
                    + mChannel.channelId + " " + mChannel.vid + " " + reason + str_source + mOriginPlayUrl);
        }
        // Switches source while mChangeCount is below sources.length - 1; once the sources are
        // used up, it only moves to another channel when mIsEnableAutoNextChannel is set.
        if (mChangeCount < mChannel.sources.length - 1) {
            mIsSaveLastLiveQuality = false;
            changeLiveSource(nextIndex, true);
        } else {
            if (mIsEnableAutoNextChannel) {
                showLiveToast(mContext, mContext.getString(R.string.chang_next_channel));
                mIsSaveLastLiveQuality = false;
                if (ENABLE_AUTO_TEST_SOURCE) {
                    printTestLog("sean111, " + mChannel.name + " " + mChannel.channelNum + " " + mChannel.channelId
                            + " " + mChannel.vid + " 测试完毕，自动切到下一个频道");
                }
                noticePlayFail();
                // Moves in the direction of the last channel key, which starts as DPAD_UP.
                changeChannelUpOrDown(mLastChangeKey);
                mChangeCount = 0;
            }

        }
    }

    private int getTimeoutSecond() {
        String timeOutSecond = PreferenceUtil.getString("connect_timeout", "15秒");
        int value = NumberParser.parseInt(timeOutSecond.split("秒")[0]);
        // The preference holds text such as "10秒"; the number before 秒 is parsed and raised to at
        // least 15, so "10秒" gives 15 and "30秒" gives 30.
        return Math.max(15, value);
    }

    public void setIsCancelTimer(boolean value) {
        mIsCancelTimer = value;
    }
}
