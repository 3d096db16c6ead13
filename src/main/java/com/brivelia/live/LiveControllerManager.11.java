package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.nagasoft.player.OnVJMSErrorListener;
import com.nagasoft.player.UrlChanged;
import com.nagasoft.player.VJPlayer;
import com.tvblack.tv.ad.iface.Ad;
import com.tvblack.tv.ad.iface.AdCloseListener;
import com.tvblack.tv.ad.iface.AdListener;
import com.tvblack.tv.utils.Builder;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.AppConfig;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.common.log.LogCategory;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.ad.AdConfig;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.huibo.model.HuiboInfo;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.player.ads.DynamicAdsInfo;
import com.brivelia.player.ads.DynamicAdsManager;
import com.brivelia.player.controller.QQController;
import com.brivelia.player.controller.SettingController;
import com.brivelia.player.parse.ChannelParser;
import com.zxplayer.base.player.Player;
import com.zxplayer.base.player.PlayerListener;
import com.zxplayer.common.media.MediaInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class LiveControllerManager extends BaseLiveController implements
        LoadingPop.ILoadingControl, NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {


    private static final String TAG = LiveControllerManager.class.getSimpleName();

    public static final ChannelType CUSTOM_TYPE = new ChannelType("自定义频道", "");

    /**
     * 上下文
     */
    private Context mContext = null;

    /**
     * 普通的频道列表
     */
    private LiveMainController mMainController = null;

    /**
     * 上一次解析的时间
     */
    private static long lastParseTime = 0;

    private SettingController mSettingController;

    private QQController mQQController;

    /**
     * 滑动换台时模拟的方向键
     */
    private int mWheelEpgKeyCode = -1;

    /**
     * VJ源播放器
     */
    private VJPlayer mVJPlayer = null;

    public HuiboInfo mHuibo = null;
    private int mSpeed = 0;
    private String mPushUrl = null;
    private boolean isInitPlayer = false;
    private int mShowLiveEpgTipsCount = 0;
    private boolean hasGetPcCustom = false;

    private boolean isShowAds = false;
    private ViewGroup mAnchorView = null;

    private DynamicAdsInfo mDynamicAdsInfo;
    private DynamicAdsManager mDynamicAdsManager;

    /**
     * VJ源地址变化时通知播放器
     */
    private UrlChanged mVJCallback = new UrlChanged() {
        // The address change is posted as message 26, so the player handles it on the handler's
        // thread rather than on the VJ callback thread.
        @Override
        public void onUrlChanged(String url) {
            mHandler.sendMessage(mHandler.obtainMessage(26, url));
        }
    };

    @Override
    public void showSetting(String type) {
        if (mSettingController != null) {
            mSettingController.setType(type);
            show("settingController", -1);
        }
    }

    @Override
    public void contact(String type) {
        if (mQQController != null) {
            show("QQController", -1);
        }
    }

    @Override
    public void channelManager(String type) {
        onEditLiveCustom();
    }

    @Override
    public void feedBack(String type) {
        LogUtil.e(TAG, "feedBack" + type);
    }

    private Builder mAdBuilder;
    private Ad mPlayAd;
    private Ad mProgramAd;


    private Timer mAdTimer;

    public void setAdBuilder(Builder adBuilder) {
        this.mAdBuilder = adBuilder;
    }

    public void initAd() {
        if (mAdBuilder == null) return;
        Log.d(TAG, "tvblack pop initAd");
        // Any popup and pending messages 75 and 76 are cleared before the interaction ad is built.
        PopupAdManager.getInstance(mContext).dismissPopup();
        if (mHandler != null) {
            mHandler.removeMessages(75);
            mHandler.removeMessages(76);
        }
        try {
            mPlayAd = mAdBuilder.adId(AdConfig.INTERACTION_AD_ID).listen(new AdListener() {
                @Override
                public void prepare(boolean b) {
                    Log.d(TAG, "tvblack pop prepare");
                }

                @Override
                public void failure() {
                    // A load failure counts as both shown and closed. A plain success only counts
                    // as shown.
                    Log.d(TAG, "tvblack pop failure");
                    hasShowXfAd = true;
                    hasCloseAd = true;

                }

                @Override
                public void success(String s) {
                    Log.d(TAG, "tvblack pop success");
                    hasShowXfAd = true;
                }

                @Override
                public void click(String s) {
                    Log.d(TAG, "tvblack pop click");
                }

                @Override
                public void jump() {
                    Log.d(TAG, "tvblack pop jump");
                }
            }).closeListen(new AdCloseListener() {
                @Override
                public void prepare(boolean b) {
                    Log.d(TAG, "tvblack pop close prepare");
                }

                @Override
                public void failure() {
                    Log.d(TAG, "tvblack pop close failure");
                    hasShowXfAd = true;
                    hasCloseAd = true;
                }

                @Override
                public void success(String s) {
                    Log.d(TAG, "tvblack pop close success");
                    hasCloseAd = true;
                    hasShowXfAd = true;
                }

                @Override
                public void click(String s) {
                    Log.d(TAG, "tvblack pop close click");
                }

                @Override
                public void jump() {
                    Log.d(TAG, "tvblack pop close jump");
                }

                @Override
                public void close() {
                    Log.d(TAG, "tvblack pop close");
                    hasCloseAd = true;
                    hasShowXfAd = true;
                }
            }).build(Builder.Type.INTERACTION);

            mPlayAd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isLoadAdFinish = false;

    private void initProgramAd() {
        if (mAdBuilder == null) return;
        // LiveController has to be initialised first, because its container receives the content
        // ad.
        LiveController.getInstance().init(this.mContext, getVideoPlayer(), "", this.mHandler);
        // This stays false until the ad reports prepare(true), and a failed prepare leaves it
        // false.
        isLoadAdFinish = false;

        mProgramAd = mAdBuilder.adId(AdConfig.CONTENT_AD_ID)
                .viewGroup(LiveController.getInstance().getContainer())
                .listen(new AdListener() {
                    @Override
                    public void prepare(boolean b) {
                        if (b) {
                            isLoadAdFinish = true;
                        }
                        LogUtil.e("--------->ad prepare=" + b);
                        Log.d(TAG, "tvblack content prepare");
                    }

                    @Override
                    public void failure() {
                        Log.d(TAG, "tvblack content failure");
                    }

                    @Override
                    public void success(String s) {
                        Log.d(TAG, "tvblack content success");
                    }

                    @Override
                    public void click(String s) {
                        Log.d(TAG, "tvblack content click");
                    }

                    @Override
                    public void jump() {
                        Log.d(TAG, "tvblack content jump");
                    }
                }).width(260).heigth(100).build(Builder.Type.CONTENT);
    }

    private long playTime = 0;
    private long mShowAdTime = ChannelParser.getShowAdTime();

    private void startToPrepareAd() {
        // In CM mode the interaction ad is marked as shown and closed without ever loading.
        if (ComponentContext.isCM) {
            hasShowXfAd = true;
            hasCloseAd = true;
            return;
        }
        if (mAdTimer == null) {
            mAdTimer = new Timer();
            // This ticks every 1000 ms from the start and counts ticks, not real play time. With
            // mShowAdTime 5000, the fifth tick at about 4 s requests the ad.
            mAdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    playTime += 1000;
                    if (playTime >= mShowAdTime) {
                        HttpExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                initAd();
                                // Inside this Runnable, cancel() is the enclosing TimerTask's, so
                                // ticking stops. mAdTimer stays non-null, so later calls never
                                // schedule a second timer.
                                cancel();
                            }
                        });

                    }
                }
            }, 0, 1000);
        }
    }


    @Override
    public Object getSetting(int property) {
        // Property 2 reads the current channel's player setting, so mChannel must be non-null for
        // it.
        return property == 2 ?
                mChannel.playerSetting : super.getSetting(property);
    }

    private boolean hasShowXfAd = false;

    private boolean hasCloseAd = false;

    private void getRecommendList() {
    }


    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The screen is split into thirds by integer division. At 1080 px height, a tap above
            // 360 is the top zone and one below 720 is the bottom zone, and 360 itself falls in
            // the middle. mAnchorView must be set once isInitPlayer is true.
            if (isInitPlayer) {
                float fY = e.getY();
                float fX = e.getX();
                int screenHeight = mAnchorView.getHeight();
                int screenWidth = mAnchorView.getWidth();
                System.out.println("-------------------->" + screenHeight + "------------>" + screenWidth);


                if (fY < screenHeight / 3) {
                    // 上方区域：点播时显示进度控制
                    if (mHuibo != null) {
                        if (mPlayerFlag == 1) {
                            show("seekController");
                        }
                    }

                } else if (fY > screenHeight * 2 / 3) {
                    // 下方区域：直播时显示时移
                    if (mPlayerFlag != 1 && AppConfig.enableTimeShift && !"live_singleskyworth".equals(mUmengChannel)) {
                        show("timeShiftController");
                    }
                } else {
                    // In the middle band, the right third opens the menu and the other two thirds
                    // open the channel list.
                    if (fX > screenWidth * 2 / 3) {
                        // 右侧区域：设置菜单
                        MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");
                        if (ComponentContext.isCM) {
                            show("MenuCMController");
                        } else {
                            show("MenuController");
                        }
                    } else {
                        // 直播频道列表。
                        MobclickAgent.onEvent(mContext, "30param_live_count",
                                "直播频道列表");
                        mMainController.setAutoHideTime(10 * 1000);
                        removeAndSendMessages(60);
                        // The EPG tip message is only queued while fewer than two tips have been
                        // shown.
                        if (mShowLiveEpgTipsCount < 2) {
                            mHandler.sendEmptyMessageDelayed(71, 1000);
                        }
                        // Roots come from the pushed list once a PC custom list has been received,
                        // and from assets otherwise.
                        if (hasGetPcCustom) {
                            mMainController.loadPushRootsFromAssets();
                        } else {
                            mMainController.loadRootsFromAssets();
                        }
                        show("liveMainController", -1);
                    }

                }
            }
            // The tap is consumed even before the player is ready.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isInitPlayer) {

                float x1 = e1.getX();
                float y1 = e1.getY();
                float x2 = e2.getX();
                float y2 = e2.getY();
                int moveDistanceX = ScreenParameter.getFitSize(mContext, 100);
                int moveDistanceY = ScreenParameter.getFitSize(mContext, 70);
                float myEvent;

                // Horizontal movement is tested first, so a diagonal fling past both thresholds
                // acts as a horizontal one. The thresholds are scaled to the screen by getFitSize.
                if (x2 - x1 > moveDistanceX) {
                    // 向右滑
                    if (mPlayerFlag == 1) {
                        show("seekController");
                    } else if (AppConfig.enableTimeShift && !"live_singleskyworth".equals(mUmengChannel)) {
                        // 非点播显示时移列表
                        show("timeShiftController", -1);
                    }

                } else if (x2 - x1 < -moveDistanceX) {
                    // 向左滑
                    if (mPlayerFlag == 1) {
                        show("seekController");
                    } else if (AppConfig.enableTimeShift && !"live_singleskyworth".equals(mUmengChannel)) {
                        // 非点播显示时移列表
                        show("timeShiftController", -1);
                        MobclickAgent.onEvent(mContext, "30param_live_count", "直播时移");
                    }

                } else if ((myEvent = y2 - y1) > moveDistanceY) {
                    // 向下滑动换台
                    if (mPlayerFlag != 1) {
                        MobclickAgent.onEvent(mContext, "30param_live_count", "上下键换台");
                        // A downward swipe is sent to the wheel controller as DPAD_UP and an
                        // upward swipe as DPAD_DOWN. The wheel stays up for 2500 ms.
                        mWheelEpgKeyCode = KeyEvent.KEYCODE_DPAD_UP;
                        show("wheelEpgController", 2500);
                    }

                } else if ((myEvent = y2 - y1) < -moveDistanceY) {
                    // 向上滑动换台
                    if (mPlayerFlag != 1) {
                        MobclickAgent.onEvent(mContext, "30param_live_count", "上下键换台");
                        mWheelEpgKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                        show("wheelEpgController", 2500);

                    }

                }
            }

            // The fling is consumed even when the player is not ready or no branch matched.
            return true;
        }
    }

    /**
     * 接收直播列表与自定义频道广播
     */
    class ChannelActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("debugTag", "action = " + intent.getAction());
            // 接收直播列表
            if ("com.brivelia.live.ACTION.PUSH.TVLIST".equals(intent.getAction())) {
                // The flag records whether loading the pushed list succeeded. The tap handler then
                // picks the root source from it.
                hasGetPcCustom = initPcCustom();
            } else if ("com.brivelia.live.ACTION.PUSH.LOCALTEST".equals(intent.getAction())) {
                initLocalTest();
            } else if ("com.brivelia.live.ACTION.CUSTOM.TVLIST".equals(intent.getAction())) {
                boolean goFirst = intent.getBooleanExtra("goFirst", false);
                initCustomChannel();
                // The channel list switches to the custom type and replays when asked to, or when
                // the current channel is not a shared one.
                if (goFirst || !isShareChannel(mChannel)) {
                    setChannelToFirst(CUSTOM_TYPE);
                    changeChannel(mChannel);
                }

            }

        }
    }

    private void initLocalCustomer(File file) {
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
                // Ads are marked hidden even when there is no dynamic ad to hide.
                isShowAds = false;
                if (mDynamicAdsManager == null || mDynamicAdsInfo == null) {
                    return;
                }
                mDynamicAdsManager.setAdVisible(mDynamicAdsInfo, false);
            }
        }
    }


    private class ChannelUrlParseTask implements Runnable {
        private long parseTime = 0;
        private LiveChannel channel = null;
        private String sourceUrl = null;

        public ChannelUrlParseTask(LiveChannel channel, String sourceUrl) {
            // lastParseTime is static, so every instance of this manager shares one latest-task
            // stamp.
            lastParseTime = System.currentTimeMillis();
            this.channel = channel;
            this.sourceUrl = sourceUrl;
        }

        public String resolveUrl(String mSourceUrl) {
            String vid = "";
            if (channel != null) {
                vid = channel.vid;
            }
            LogUtil.i(TAG, "parse-->url = " + mSourceUrl + ",vid= " + vid);
            String result = ChannelParser.parse(vid, mSourceUrl);
            return result;
        }

        @Override
        public void run() {
            // The run copies the shared stamp only when it starts, so the check below drops this
            // result only if another ChannelUrlParseTask is created while this one is still
            // parsing.
            parseTime = lastParseTime;
            // Any running VJ stream is stopped before parsing, so it does not keep playing while
            // the new address resolves.
            stopVJP2P();
            String mFinalUrl = resolveUrl(sourceUrl);

            LogCategory.PLAY_PARSE.log("解析后的地址: " + mFinalUrl);
            if (TextUtils.isEmpty(mFinalUrl) || !mFinalUrl.contains("://")
                    || mFinalUrl.contains("http://127.0.0.1:9187")) {
                LogUtil.i(TAG, "finalUrl before = " + mFinalUrl);
                mFinalUrl = "NULL";
            }

            LogUtil.i(TAG, "finalUrl = " + mFinalUrl + " time = " + parseTime + " lastParseTime = " +
                    lastParseTime);
            // 频道已切换或已有新的解析任务时不再处理
            if (!liveChanelEquals(channel, mChannel) || parseTime != lastParseTime) {
                return;
            }
            if (mFinalUrl.startsWith("vjms://")) {
                // VJMS 源
                if (!mFinalUrl.contains("|")) {
                    mFinalUrl = mFinalUrl + "|001";

                }

                // One VJPlayer is built on first use and reused for later vjms channels. Its error
                // listener stays attached for its whole life.
                if (mVJPlayer == null) {
                    mVJPlayer = new VJPlayer(mVJCallback);
                    mVJPlayer.setOnVJMSErrorListener(new OnVJMSErrorListener() {
                        @Override
                        public void onVJMSError(int errorCode) {
                            stopVJP2P();
                            // 切源。
                            onError(null, 0, 0);
                        }
                    });


                }
                boolean state = mVJPlayer.play(mFinalUrl);
                // A failed start only stops the VJ player and logs. Only the error listener above
                // moves on to another source.
                if (!state) {
                    stopVJP2P();
                    LogUtil.i(TAG, "vjms源播放失败");
                }
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(21, mFinalUrl));
            }
        }
    }

    /**
     * OK, Enter, numpad Enter and Space all count as confirm.
     */
    private static final boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER // OK键
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private boolean isNumKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_1
                || keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_3
                || keyCode == KeyEvent.KEYCODE_4 || keyCode == KeyEvent.KEYCODE_5
                || keyCode == KeyEvent.KEYCODE_6 || keyCode == KeyEvent.KEYCODE_7
                || keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_9;
    }

    @Override
    public void onPreAdPrepared(Player adPlayer, long duration) {
    }

    @Override
    public void onMidAdPrepared(Player adPlayer, long totalDuration) {

    }

    @Override
    public void onMidAdComplete(Player adPlayer) {

    }

    @Override
    public void onPostrollAdPrepared(Player adPlayer, long totalDuration) {

    }

    @Override
    public void onTimedTextChanger(String subtitle, long startTime, long endTime) {

    }

    /**
     * 生成时移地址并通知播放器
     */
    class TimeShiftUrlTask implements Runnable {

        private String url = null;

        private int timeOffset;

        public TimeShiftUrlTask(String timeShiftUrl, int offset) {
            this.url = timeShiftUrl;
            this.timeOffset = offset;
        }

        @Override
        public void run() {
            // The URL is built for the moment timeOffset before server time, in the same units
            // that getServerTime returns. The result is posted as message 25.
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url, TimeUtil.getServerTime(mContext) - timeOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);

            mHandler.sendMessage(mHandler.obtainMessage(25, finalUrl));
        }
    }
    //-----------------------Receiver----------------------

    /**
     * 接收提速广播
     */
    class SpeedChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("live.intent.action.Speed_Changed_BROADCAST".equals(intent.getAction())) {
                mSpeed = intent.getIntExtra("SPEED", 0);
            }

        }
    }

    /**
     * 接收推送播放广播
     */
    class PushPlayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(intent.getAction())) {
                // The pushed address is stored before the current channel is replayed, so the
                // replay can use it.
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }

        }
    }

    @Override
    public int getShiftDuration() {
        return 36000000;
    }

    @Override
    public void onBufferingUpdate(Player player, int percent) {

    }

    @Override
    public void onDefinition(SparseArray<MediaInfo> array, MediaInfo info) {

    }

    @Override
    public void onVideoSizeChanged(Player player, int width, int height) {

    }

    @Override
    public void onLogoPosition(int x, int y, int w, int h, boolean deleted) {

    }

    @Override
    public void onSeekComplete(Player player) {

    }


}
