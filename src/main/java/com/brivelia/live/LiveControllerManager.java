package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.brivelia.AppConfig;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.common.event.PlayEvent;
import com.brivelia.common.status.InitStatusHolder;
import com.brivelia.net.HttpRequester;
import com.brivelia.dev.common.analytic.AlwayAnalytic;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.pref.ScaleUtil;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.NumberParser;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.StringUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.util.TimeSync;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.ad.AdConfig;
import com.brivelia.live.bean.Recommend;
import com.brivelia.live.dtv.DtvHelper;
import com.brivelia.live.epg.EpgManager;
import com.brivelia.live.huibo.model.HuiboInfo;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.live.playback.task.HuiboParseTask;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftCMController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelComparator;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.CustomChannelStore;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.db.MainLiveDBHelper;
import com.brivelia.live.helper.LiveUtil;
import com.brivelia.live.helper.TestLogHelper;
import com.brivelia.live.pop.EditChannelPop;
import com.brivelia.live.pop.EditCustomPop;
import com.brivelia.live.reserve.ReserveCallback;
import com.brivelia.live.reserve.ReserveItem;
import com.brivelia.live.reserve.ReserveManager;
import com.brivelia.player.Media.VideoView;
import com.brivelia.player.parse.ChannelParser;
import com.brivelia.player.setting.ChannelAction;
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
import com.nagasoft.player.OnVJMSErrorListener;
import com.nagasoft.player.UrlChanged;
import com.nagasoft.player.VJPlayer;
import com.stats.DailyTask;
import com.tvblack.tv.ad.iface.Ad;
import com.tvblack.tv.ad.iface.AdCloseListener;
import com.tvblack.tv.ad.iface.AdListener;
import com.tvblack.tv.utils.Builder;
import com.umeng.analytics.MobclickAgent;
import com.xw.app.main.R;
import com.zxplayer.base.listener.PlayerListener;
import com.zxplayer.base.player.Player;
import com.zxplayer.base.player.VideoPlayer;
import com.zxplayer.common.media.MediaInfo;
import com.zxplayer.common.media.MediaSource;
import com.zxplayer.common.media.ZxVideoView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONObject;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Implements the callback interfaces of its own panels (loading, notice, live list, time shift,
 * wheel EPG) and of the player, so those components report back into this one object and its
 * shared state.
 */
public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl, NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {
    private static final String PAGE_NAME = "LIVE_PLAYER";
    private static final String TYPE_ROOT_FROM = "type_root_from";
    /**
     * Delays in ms before PARSE_LIVE_URL is delivered: CHANGE_SOURCE_DELAY for changeLiveSource,
     * CHANGE_CHANNEL_DELAY for changeChannel called with withDelay true.
     */
    private static final int CHANGE_SOURCE_DELAY = 50;
    private static final int CHANGE_CHANNEL_DELAY = 50;

    /**
     * Message codes for mHandler's switch. Each value must stay distinct among the codes that
     * handler receives; GET_RECOMMEND and SHOW_RECOMMEND go to mRecommendHandler instead, so they
     * only need to differ there.
     */
    private static final int INIT_LIVE = 0;
    private static final int INIT_RESULT = 1;

    private static final int SHOW_LOADING = 15;
    public static final int HIDE_LOADING = 16;
    private static final int SHOW_NUMKEY = 12;
    private static final int HIDE_NUMKEY = 13;
    private static final int HANDLE_KEY_NUM = 14;

    private static final int SHOW_TIME = 60;
    private static final int HIDE_TIME = 61;
    private static final int SHOW_TS_TIP = 62;
    private static final int HIDE_TS_TIP = 63;

    private static final int SHOW_LIVE_TIPS = 70;
    private static final int SHOW_LIVE_EPG_TIPS = 71;

    private static final int NOTIFY_EPG = 72;
    private static final int MSG_PAUSE_TIME = 73;

    private static final int SHOW_POPUPAD = 75;
    private static final int SHOW_REPEAT_POPUPAD = 76;

    private static final int ANALY_PROGRAM_MSG = 77;

    private static final int SAVE_LAST_LIVE_QUALITY = 78;

    private static final int MSG_SHOW_GUIDE = 79;

    private static final int MSG_HIDE_GUIDE = 80;

    private static final int MSG_SHOW_PLAY_AD = 81;

    private static final int MSG_HIDE_PLAY_AD = 82;
    private static final int MSG_PLAY_ANALYTIC = 83;

    private static final int SHOW_RECOMMEND = 42;
    private static final int HIDE_RECOMMEND = 43;

    private static final int PARSE_LIVE_URL = 20;
    private static final int PLAY_LIVE_URL = 21;
    private static final int PARSE_PLAYBACK_URL = 22;
    /**
     * PLAY_PLAYBACK_URL, FINAL_PLAY_URL, HIDE_LOADING and UPDATE_EPG are public, so code outside
     * this class that is handed mHandler can name them.
     */
    public static final int PLAY_PLAYBACK_URL = 23;
    public static final int FINAL_PLAY_URL = 26;
    private static final int PARSE_TS_URL = 24;
    private static final int PLAY_TS_URL = 25;

    private static final int AUTO_CHANGE_SOURCE = 51;
    /**
     * Starting value for mAutoChangeSourceTime. changeChannel and changeTsPlay put it back to this
     * value on every new play.
     */
    private static final int MIN_AUTO_CHANGE_SOURCE_TIME = 8000;
    private static final int MAX_AUTO_CHANGE_SOURCE_TIME = 38000;
    private static final int BUFFER_AUTO_CHANGE_SOURCE_TIME = 10 * 1000;
    /**
     * One minute in ms. NEED_FUTURE_EPG uses it as the lead time before a program change and as
     * the cut-off for treating a program as very short.
     */
    private static final int NEXT_EPG_SPEC_TIME = 1 * 60 * 1000;
    private static final int AUTO_CHANGE_SOURCE_TIME_STEP = 5000;
    private static final int SHOW_EPG_WINDOW = 30;
    private static final int HIDE_EPG_WINDOW = 31;
    private static final int GET_RECOMMEND = 50;

    /**
     * Static, so all instances share it. It runs on the "live_epg" HandlerThread started in the
     * static block. requestEpgInfo posts EPG fetches here, and clearTask empties its queue.
     */
    private static Handler mTaskHandler;

    /**
     * DAY_FORMAT and the recommendation time format both use this zone, so day keys such as the
     * eight-digit yyyyMMdd string do not change with the device's own zone.
     */
    private TimeZone mChinaZone = TimeZone.getTimeZone("Asia/Shanghai");
    private TimeShiftController mTsController = null;
    private TimeShiftCMController mTsCMController = null;
    private SeekController mSeekController = null;
    private SeekCMController mSeekCMController = null;
    private WheelEpgController mWheelEpgController = null;
    /**
     * Holds the database channels and also the PC and share channels appended later. Channels that
     * fail the area check stay in this list but are also put in mHideChannels, which isShowChannel
     * consults.
     */
    private ArrayList<LiveChannel> mAllChannels = new ArrayList<LiveChannel>(); // 得到所有可播放频道的列表
    private ArrayList<LiveChannel> mHideChannels = new ArrayList<LiveChannel>(); // 隐藏的频道列表,包含认证不通过的频道
    private ArrayList<String> mHotChannelVid = new ArrayList<String>();// 热门频道的vid
    /**
     * Cache from program to parsed catch-up info. It is handed to HuiboParseTask and read in
     * onChangeLiveEpg. Lookups depend on how EpgProgram defines equals and hashCode.
     */
    private ArrayMap<EpgProgram, HuiboInfo> mHuiboMap = new ArrayMap<EpgProgram, HuiboInfo>(); // 所有回播信息
    private String mAreaName = null;
    /**
     * Network speed in KB/s from the speed broadcast. getNetSpeed turns it into text: 2048 gives
     * "2M/S" by integer division, 900 gives "900KB/S".
     */
    private int mSpeed = 0;

    private EditChannelPop mEditChannelPop = null;
    private EditCustomPop mEditCustomPop = null;
    private boolean isReverseLeftRight = false;
    /**
     * An elapsedRealtime stamp of the last user-driven switch. It is handed to showBuffering on
     * SHOW_LOADING and to resumeChannel on HIDE_LOADING. changeLiveSource and changeTsSource reset
     * it to 0.
     */
    private long mReserveChangeTime = 0;

    private String mEpgLocalPath = null;

    /**
     * A one-shot address. changeChannel plays it in place of the channel's own source and then
     * clears it, so only the next switch uses it.
     */
    private String mPushUrl = null; // 推送搜索的url

    private String mResumeUrl = null;
    private boolean mLiveMainShowing = false; // 时移的状态下，显示浮层的时候为true，隐藏的时候为false

    private boolean isBuffering = false; // 是否在正在缓冲状态，是的话，应该屏蔽一些按键到按完前一个的状态

    private ArrayList<Recommend> mRecommends = new ArrayList<Recommend>();

    /**
     * Set by the first successful startToPlay. Until then, dispatchKeyEvent ignores first
     * key-downs other than OK and long-press, the gesture listener does nothing, and setArguments
     * does not re-run initArgs.
     */
    private boolean isInitPlayer = false; // 调用播放器初始化的方法了没有
    public static final String LAST_CHANNEL_TYPE_ID = "last_channel_type_id";
    public static final String LAST_LIVE_QUALITY = "last_live_quality";

    private boolean isInitData = false; // 数据库初始化，等于true才获取直播预约数据
    private boolean isInitSuccess = false; // 是否初始化成功，只有初始化成功才上报
    public static final int SHOW_CHANNEL_TIME = 1600;
    /**
     * Position in ms to seek to once playback starts. FINAL_PLAY_URL sets it from arg1, and
     * executePlay seeks to it once and then zeroes it.
     */
    private int mSeekPosition = 0;
    private boolean isShowTips = false;
    private boolean isShowEpgTips = false;
    /**
     * Counts of tips already shown, stored in preferences as "versionCode#count". Tips are
     * scheduled only while a count is below MAX_SHOW_TIP_TIME (2).
     */
    private int mShowLiveTipsCount = 0;
    private int mShowLiveEpgTipsCount = 0;
    private static final int MAX_SHOW_TIP_TIME = 2;

    /**
     * This value is reset on each new play, but no code shown here reads it back.
     */
    private int mAutoChangeSourceTime = MIN_AUTO_CHANGE_SOURCE_TIME;

    private static final int NEED_FUTURE_EPG = 33;
    public static final int UPDATE_EPG = 32;
    public boolean mIsWatchExitShopChannel = false;

    /**
     * SHOW_POPUPAD schedules a popup only when this flag, mIsPreparedShowAd and mIsRepeatShow are
     * all true. show() clears this flag and hide() sets it again.
     */
    private boolean mIsShowPopupAd = true;

    private boolean mIsRepeatShow = true;
    /**
     * 10 hours in ms (3600 × 1000 × 10 = 36,000,000), returned by getShiftDuration. startShiftPlay
     * goes back to live when asked for a larger offset.
     */
    private static final int MAX_SHIFT_POSITION = 3600 * 1000 * 10;
    /**
     * Snapshot of what was playing at the last analyticLive call. The next call compares against
     * it to decide whether a program play report is due.
     */
    private LiveChannel mLastLiveChannel = null;
    private EpgProgram mLastLiveEpg = null;
    private EpgProgram mChannelCurrentEpg = null;
    private ChannelType mLastLiveType = null;
    private ChannelType mCurrentLiveType = null;
    private EpgProgram mLastPlayBackEpg = null;

    private boolean hasShowTip = false; // 播放成功位无效链接浮层结束


    private boolean isShowAds = false; // 是否正在播放锱铢预加载广告
    private int audioIndex = 0;

    private boolean mIsFirstShowOkNotice = true;

    /**
     * Broadcast actions handled by ShowAdReceiver and HideAdReceiver. initAndRegisterReceiver
     * registers the same strings written out literally.
     */
    public static final String SHOW_AD_ACTION = "com.brivelia.live.reserve.ShowADReceiver";
    public static final String HIDE_AD_ACTION = "com.brivelia.live.reserve.HideADReceiver";
    /**
     * Static and not final. When true, test mode logs each source result and walks through the
     * sources and channels on its own. changeChannel(boolean) turns it off after the last channel
     * of the list.
     */
    private static boolean ENABLE_AUTO_TEST_SOURCE = false;

    private String mArea = null;

    /**
     * Ids of the built-in categories. They match the ChannelType constants below (CUSTOM_TYPE is
     * -100, ALL_TYPE is -104, and so on), and initLocalChannel inserts TYPE_CUSTOM_ID and
     * TYPE_ADD_SHARE_ID at the front of the server's type order.
     */
    public static final int TYPE_CUSTOM_ID = -100;
    public static final int TYPE_FAV_ID = -101;
    public static final int TYPE_HOT_ID = -102;
    public static final int TYPE_CITY_ID = -103;
    public static final int TYPE_ALL_ID = -104;
    public static final int TYPE_DTV_ID = -105;

    public static final int TYPE_ADD_SHARE_ID = -99;

    public static final int TYPE_LOCAL_ID = -200; // 添加本地
    public static final int TYPE_VIP_ID = -201;

    /**
     * Registered for the speed broadcast. It stores the "SPEED" extra, or 0 when the extra is
     * missing.
     */
    class SpeedChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("live.intent.action.Speed_Changed_BROADCAST".equals(action)) {
                mSpeed = intent.getIntExtra("SPEED", 0);
            }

        }

    }

    /**
     * Ms spent paused. MSG_PAUSE_TIME adds to it while paused, play durations subtract it, and
     * analyticLive zeroes it whenever it restarts mStartTime.
     */
    private long mPauseTime;

    /**
     * Stores the pushed url and re-plays the current channel. changeChannel then uses mPushUrl
     * once in place of a channel source.
     */
    class PushPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(action)) {
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }
        }
    }

    /**
     * The "banFragment" query parameter from the last final URL, reformatted by StringUtil.
     * onPrepared passes it to showAds, and changeChannel clears it.
     */
    private String mAdsData;
    private MenuCMController mMenuCMController;
    private MenuController mMenuController;
    private Builder mAdBuilder;
    /**
     * Created once by startToPrepareAd. It ticks every second to build up playTime toward
     * mShowAdTime.
     */
    private Timer mAdTimer;
    private QQController mQQController;
    private ImageView mWelcomeView;

    /**
     * Hides the dynamic ad and clears isShowAds, so the next onPrepared calls dynamicShowAds with
     * false.
     */
    class HideAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (HIDE_AD_ACTION.equals(action)) {

                isShowAds = false;
                if(mDynamicAdsManager != null && mDynamicAdsInfo != null){
                    mDynamicAdsManager.setAdsVisible(mDynamicAdsInfo,false);
                }
            }
        }
    }

    /**
     * Stores the ad geometry from the broadcast extras through updateAdData. The ad is loaded on
     * the next successful prepare.
     */
    class ShowAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SHOW_AD_ACTION.equals(action)) {
                // 显示广告
                updateAdData(intent.getExtras());
            }
        }
    }

    private SettingController mSettingController;
    /**
     * The mPlayerFlag seen at the last analyticLive call. A change of mode counts as a new play
     * for the reports.
     */
    private int mLastPlayerFlag;


    public static final String CUSTOM_TVLIST_ACTION = "com.brivelia.live.ACTION.CUSTOM.TVLIST";
    public static final String PUSH_LOCALTEST_ACTION = "com.brivelia.live.ACTION.PUSH.LOCALTEST";
    public static final String PUSH_TVLIST_ACTION = "com.brivelia.live.ACTION.PUSH.TVLIST";

    private NoticeManager mNoticeManager;

    /**
     * Receivers created and registered in initAndRegisterReceiver and unregistered in onDetached.
     * Null entries are skipped when unregistering.
     */
    private HideAdReceiver mADHideBroadCastReceiver;
    private ShowAdReceiver mADShowBroadCastReceiver;
    private SpeedChangedReceiver mSpeedReceiver;
    private PushPlayReceiver mPushReceiver;
    private ChannelActionReceiver mTvListPushReceiver;

    private AdsManager mAdsManager;
    private  DynamicAdsInfo mDynamicAdsInfo;
    private DynamicAdsManager mDynamicAdsManager;
    /**
     * The address last passed to the player by FINAL_PLAY_URL, after any parsing and {duration}
     * splitting.
     */
    private String mFinalUrl;

    //精选广告
    private Ad mPlayAd;
    private String mLastPlayBackProgram;
    private DtvHelper mDTVHelper;

    /**
     * Wall-clock ms when timing of the current channel started, or 0 when no timing is running.
     * changeChannel reports runtime = now - mStartTime - mPauseTime for the previous channel and
     * then zeroes it.
     */
    private long mStartTime;

    /**
     * The newest Timer from checkPlayerState and from checkIsBuff. Each new timer's first tick
     * cancels the one stored here, so one watch of each kind runs at a time.
     */
    private Timer mOldTimer;
    private int mSecond;
    private Timer mOldBuffTimer;

    /**
     * Number of source switches caused by stalls on this channel. changeChannel resets it, and
     * checkIsBuff compares it with the source count.
     */
    private int mBuffChangeCount;
    private Ad mProgramAd;
    private int mErrorCode;
    /**
     * Seconds of continuous stall counted by the checkIsBuff timer.
     */
    private int mBuffTime;
    private Bundle mBundle;
    /**
     * True only after onPrepared, and false again on any channel or source change. This keeps
     * popups from being scheduled before the new stream has played.
     */
    private boolean mIsPreparedShowAd;
    /**
     * Time of the last show(). hide() uses it to ignore panels that were hidden within 200 ms.
     */
    private long mControllerShowTime;

    /**
     * The program treated as current for the playing channel. getCurrentEpg fills it,
     * changeChannel clears it, and catch-up sets it to the chosen program.
     */
    private EpgProgram mCurrentLiveEpg;

    private static final int CURRENT_EPG = 0;
    private static final int FUTURE_EPG = CURRENT_EPG + 1;

    /**
     * Parent of the video view, set in setVideoPlayer. Loading, number, notice and EPG views are
     * shown against it, and touch zones are measured from its size.
     */
    private ViewGroup mAnchorView = null;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * this manager. It handles fetching the recommendation list and showing each entry at its
     * time.
     */
    private Handler mRecommendHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // GET_RECOMMEND is sent only by INIT_RESULT after a successful data init.
                case GET_RECOMMEND:
                    getRecommendList();
                    break;
                // The shown entry is removed first. Entries whose time has already passed are then
                // dropped from the head of the time-sorted list, and the first future one is
                // scheduled.
                case SHOW_RECOMMEND:
                    Recommend r = (Recommend) msg.obj;
                    mRecommends.remove(r);
                    // 重新触发定时器
                    if (mRecommends.size() != 0) {
                        // Expiry is judged against TimeUtil.getCurrentTime, not the device clock.
                        long now = TimeUtil.getCurrentTime(mContext);
                        Recommend next = null;
                        // Example: with now at 20:00 and a list of [19:58, 20:30], the 19:58 entry
                        // is dropped and 20:30 is posted with a delay of 30 minutes. If every
                        // entry is past, the list ends up empty and nothing is rescheduled.
                        while (mRecommends.size() != 0) {
                            next = mRecommends.get(0);
                            if (now < next.getTime()) {
                                break;
                            }
                            // 过期，
                            mRecommends.remove(next);
                            next = null;
                        }
                        if (next != null) {
                            sendMessageDelayed(mRecommendHandler.obtainMessage(SHOW_RECOMMEND, next), next.getTime() - now);
                        }
                    }
                    // The notice is shown only when the pop exists and is not already showing. A
                    // skipped recommendation is not retried, but the next one has already been
                    // scheduled above.
                    NoticePop noticePop = LiveController.getInstance().getNoticePop(mContext, LiveControllerManager.this);
                    if (noticePop != null && (noticePop == null || !noticePop.isShowing())) {
                        removeMessages(HIDE_RECOMMEND);
                        noticePop.setNoticeFlag(0);
                        noticePop.setNoticeMessage(r.getContent(), null);
                        noticePop.setNoticeObject(r);
                        LiveController.getInstance().showNotice(mContext, mAnchorView);
                    }
                    break;
            }
        }
    };

    /**
     * Current category. It starts as ALL_TYPE and is changed by list picks, number keys, notice
     * clicks, getLiveType and refreshMyFav.
     */
    private ChannelType mType = ALL_TYPE;
    /**
     * isLoadAdFinish is set by the content ad's prepare callback. hasShowAd records that
     * SHOW_EPG_WINDOW actually showed that ad, so HIDE_EPG_WINDOW knows to close it and build a
     * new one.
     */
    private boolean isLoadAdFinish = false;
    private boolean hasShowAd = false;
    /**
     * Main state machine for playback and overlays, bound to the looper of the constructing
     * thread. Timer tasks and background tasks post back here instead of touching views
     * themselves.
     */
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
                // Only logs. retryPlay posts this code 6 s ahead and onPrepared removes it; no
                // other shown branch acts on it.
                case AUTO_CHANGE_SOURCE:
                    LogUtil.i(TAG, "AUTO_CHANGE_SOURCE =" + isAutoChangeSource);
                    break;
                // The LiveController singleton is bound to this manager and builds its views here
                // on the handler thread. initData runs through ThreadUtil.execute, because it
                // opens the database and may try up to three times.
                case INIT_LIVE:
                    LogUtil.i(TAG, "handle-----------INIT_LIVE");
                    LiveController.getInstance().attach(mContext, LiveControllerManager.this).create(mContext, mAnchorView);
                    ThreadUtil.execute(initTask);
                    break;
                // isInitData becomes true whether or not loading succeeded. onActivityResume uses
                // it to tell "still loading" apart from "loaded and failed".
                case INIT_RESULT:
                    LogUtil.i(TAG, "handle-----------INIT_RESULT");
                    isInitData = true;
                    isInitSuccess = (Boolean) msg.obj;
                    LogUtil.i(TAG, "result =" + isInitSuccess);
                    if (isInitSuccess) {
                        initArgs();
                        mRecommendHandler.sendEmptyMessage(GET_RECOMMEND);
                        if (mVstLivePlayer != null) {
                            PopupAdManager.getInstance(mContext).setContainer(mVstLivePlayer.parentLayout).setActivity(mVstLivePlayer).setControllerManager(LiveControllerManager.this);
                        }
                    } else {
                        // While the boot page preference is still set, the failure toast is left
                        // to onActivityResume, which shows it once isInitData is true.
                        if (!PreferenceUtil.getBoolean("is_show_bootpage", true)) {
                            showLiveToast(mContext, mContext.getString(R.string.init_live_data_failure));
                        }
                    }
                    break;


                // resumeChannel returns -1 when mReserveChangeTime should be kept. Any other value
                // replaces the stamp.
                case HIDE_LOADING: // hide loading
                    isBuffering = false;
                    long newChangeTime = LiveController.getInstance().resumeChannel(mReserveChangeTime, mHandler);
                    if (newChangeTime != -1) {
                        mReserveChangeTime = newChangeTime;
                    }

                    break;

                case PARSE_LIVE_URL: // parse the channel's play url
                    // Loading is shown before parsing starts. The seek position is reset so a
                    // parsed live url starts from 0 unless PLAY_LIVE_URL supplies a duration.
                    mHandler.sendEmptyMessage(SHOW_LOADING);
                    // Reset again in PLAY_LIVE_URL once the parsed url arrives.
                    changeTime = SystemClock.elapsedRealtime();
                    mSeekPosition = 0;
                    String playUrl = (String) msg.obj;
                    // The unparsed address is kept for the error report (postErrorToServer) and
                    // the analytics source lookup, which read it later.
                    mOriginPlayUrl = playUrl;
                    LogUtil.i(TAG, "mOriginPlayUrl-->" + mOriginPlayUrl);
                    PlayEvent.PLAY_PARSE.logMessage("需要解析的地址 : " + playUrl);
                    if (mChannel != null && playUrl != null) {
                        ThreadUtil.execute(new ChannelUrlParseTask(mChannel, playUrl));
                    } else {
                        showLiveToast(mContext, mContext.getString(R.string.parse_live_url_error));
                        PlayEvent.PLAY_PARSE.logStep("解析异常");
                    }

                    break;
                case SHOW_NUMKEY:
                    LogUtil.i(TAG, "handle-----------SHOW_NUMKEY");
                    int num = msg.arg1;
                    LiveController.getInstance().showNumKey(num);
                    break;
                case HIDE_NUMKEY:
                    LogUtil.i(TAG, "handle-----------HIDE_NUMKEY");
                    LiveController.getInstance().hideNumKey();
                    break;
                // Converts the digits typed with handleNumKey into a channel number. For example,
                // "0012" parses to 12 and is looked up by mNum within group "频道".
                case HANDLE_KEY_NUM: // change to the channel typed with the number keys
                    int value = 0;
                    // If the digits do not parse, this returns before clearing mKeyNumString and
                    // before scheduling HIDE_NUMKEY.
                    try {
                        value = Integer.parseInt(mKeyNumString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    mKeyNumString = "";
                    // Typing the number of the channel already playing changes nothing, but the
                    // number view is still hidden 2 s later.
                    if (mChannel == null || value != mChannel.mNum) {
                        LiveChannel temp = getChannelByVidOrNum(value);
                        if (temp != null) {
                            LiveChannel bakChannel = mChannel;
                            mChannel = temp;
                            // A channel reached by number may not belong to the current category.
                            // mType then becomes the channel's first type, or ALL_TYPE if it has
                            // none, so up/down keeps stepping through a list that contains it.
                            if (!mChannel.mTypes.contains(mType)) {
                                if (temp.mTypes.size() > 0) {
                                    mType = temp.mTypes.get(0);
                                } else {
                                    mType = ALL_TYPE;
                                }
                            }
                            if (mChannel != null) {
                                // Stamped before changeChannel, so the buffering display
                                // (SHOW_LOADING) and resumeChannel (HIDE_LOADING) see this switch
                                // time.
                                mReserveChangeTime = SystemClock.elapsedRealtime();
                                changeChannel(mChannel, false);
                            }
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(HIDE_NUMKEY, 2000);
                    break;
                // isBuffering makes onInfo ignore a further stall-start (701) until the stall-end
                // (702) arrives.
                case SHOW_LOADING: // show loading
                    isBuffering = true;
                    LiveController.getInstance().showBuffering(mContext, mAnchorView, mReserveChangeTime);
                    break;
                // Receives the parsed address from ChannelUrlParseTask. Any pending ban or notice
                // overlay is cleared first.
                case PLAY_LIVE_URL: // handle a parsed play url
                    hideBanAndNotice();
                    String urlKey = (String) msg.obj;
                    int duration = msg.arg1;
                    // An empty, "stop" or "NULL" address counts as failed. With isRetry cleared,
                    // handleLivePlayerError skips the retry and moves to another source.
                    if (isErrorUrl(urlKey)) {
                        LogUtil.i(TAG, "handleLivePlayerError-->PLAY_LIVE_URL--->playUrl = " + urlKey);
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

                    // An address may carry a start offset after "{duration}". For example,
                    // "X{duration}120000" is split into "X" and 120000, and 120000 then travels as
                    // the seek position.
                    if (urlKey != null && urlKey.contains("{duration}")) {
                        String[] splits = urlKey.split("\\{duration\\}");
                        urlKey = splits[0].trim();
                        try {
                            duration = Integer.parseInt(splits[1]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // changeTime is stamped again here, after the earlier stamp in PARSE_LIVE_URL.
                    changeTime = SystemClock.elapsedRealtime();
                    // The duration travels as arg1 and becomes mSeekPosition in FINAL_PLAY_URL.
                    sendMessage(obtainMessage(FINAL_PLAY_URL, duration, 0, urlKey));
                    break;
                // Catch-up parse. Banner and overlays are cleared, loading is shown, and
                // HuiboParseTask receives the program, the shared cache and mHandler. A null
                // program returns to live mode with a toast.
                case PARSE_PLAYBACK_URL: // parse the playback url
                    hideBanAndNotice();
                    callVstLivePlayerHideImg400();
                    mHandler.sendEmptyMessage(SHOW_LOADING);
                    mSeekPosition = 0;
                    EpgProgram program = (EpgProgram) msg.obj;
                    if (program != null) {
                        mOriginPlayUrl = program.huiboUrl;
                        LogUtil.i(TAG, "playback_url = " + mOriginPlayUrl);
                        // The task posts its result back through mHandler, which is handed to it
                        // along with mHuiboMap.
                        ThreadUtil.execute(new HuiboParseTask(program, mHuiboMap, mHandler));
                    } else {
                        showLiveToast(mContext, mContext.getString(R.string.parse_playback_url_error));
                        LogUtil.i(TAG, "PARSE_PLAYBACK_URL-->HIDE_LOADING");
                        mHandler.sendEmptyMessage(HIDE_LOADING);
                        mPlayerFlag = 0;
                    }
                    break;
                // msg.obj is the HuiboInfo for the chosen program. Its first play url goes to
                // FINAL_PLAY_URL with a seek of 0, and onPrepared applies the info's own
                // seekPosition later.
                case PLAY_PLAYBACK_URL: // show playback
                    hideBanAndNotice();
                    callVstLivePlayerHideImg400();
                    LiveController.getInstance().prepare(mContext).showPlayback(mContext, mAnchorView);
                    mHuibo = (HuiboInfo) msg.obj;
                    LogUtil.i(TAG, "mHuibo = " + mHuibo);
                    if (mHuibo != null) {
                        String playbackUrl = mHuibo.getPlayUrl();
                        LogUtil.i(TAG, "playUrl = " + playbackUrl);
                        if (!TextUtils.isEmpty(playbackUrl)) {
                            sendMessage(obtainMessage(FINAL_PLAY_URL, 0, 0, playbackUrl));
                        } else {
                            playBackAddressException();
                        }
                    } else {
                        playBackAddressException();
                    }
                    break;
                // The time-shift panel is prepared and shown before the address is queued for
                // playing.
                case PLAY_TS_URL: // show time shift
                    LiveController.getInstance().prepareTimeShift(mContext).showTimeShift(mContext, mAnchorView);
                    String finalUrl = (String) msg.obj;
                    sendMessage(obtainMessage(FINAL_PLAY_URL, 0, 0, finalUrl));
                    break;
                // arg1 is the shift offset in ms behind the current time.
                case PARSE_TS_URL: // parse the time shift url
                    mHandler.sendEmptyMessage(SHOW_LOADING);
                    mSeekPosition = 0;
                    String tsUrl = (String) msg.obj;
                    mOriginPlayUrl = tsUrl;
                    // arg1 is subtracted from the server time in TimeShiftUrlTask on a worker
                    // thread. The url comes back as PLAY_TS_URL.
                    int timeOffset = msg.arg1;
                    ThreadUtil.execute(new TimeShiftUrlTask(tsUrl, timeOffset));
                    break;
                // Last stop before the player. It pulls ad data from the address, picks the
                // decoder, sets the path and starts the timeout watch.
                case FINAL_PLAY_URL: // play the final url
                    callVstLivePlayerHideImg400();
                    // SHOW_LOADING is only queued here and runs after this handler returns. It
                    // therefore sets isBuffering back to true after the false below.
                    mHandler.sendEmptyMessage(SHOW_LOADING);
                    Object finalPlayUrl = msg.obj;
                    isBuffering = false;
                    if (finalPlayUrl != null) {
                        mFinalUrl = (String) finalPlayUrl;
                        LogUtil.i(TAG, "mFinalUrl = " + mFinalUrl);
                        // Uri.getQueryParameter throws UnsupportedOperationException for opaque
                        // (non-hierarchical) URIs. The catch then leaves mAdsData with its earlier
                        // value.
                        try {
                            Uri uri = Uri.parse(mFinalUrl);
                            mAdsData = uri.getQueryParameter("banFragment");
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(mAdsData)) {
                            mAdsData = StringUtil.formatBanFragment(mAdsData);
                        }

                        LogUtil.i(TAG, "big-ban=" + mAdsData + ",big-finalUrl=" + mFinalUrl);
                        mResumeUrl = null;
                        // For live this is the {duration} offset; for catch-up and time shift it
                        // is 0. executePlay seeks to it once playback starts.
                        mSeekPosition = msg.arg1;
                        if (getVideoPlayer() != null) {
                            // Auto decoding starts on the hardware decoder. Addresses that
                            // ChannelParser marks special use decoder value 101, which retryPlay
                            // also toggles to.
                            if (mPlayerDecoder == DECODE_AUTO) {
                                mPlayerDecoder = DECODE_HARD;
                            }
                            if (ChannelParser.isSpecialUrl(mFinalUrl)) {
                                mPlayerDecoder = 101;
                            }
                            // Nothing is played once the activity is finishing. This return also
                            // skips the break, which is harmless because it leaves handleMessage.
                            if (mVstLivePlayer.isFinishing()) {
                                return;
                            }
                            LogUtil.i(TAG, "mDecodeType = " + mDecodeType + ",finalUrl = " + mFinalUrl + " mPlayerDecoder = " + mPlayerDecoder);
                            getVideoPlayer().setDecodeType(mPlayerDecoder);
                            Log.e(TAG, "设置播放地址");

                            PlayEvent.PLAY_CHANNEL.logMessage("设置播放地址: " + mFinalUrl);
                            // checkPlayerState starts a one-second Timer that switches source if
                            // the player stays in its first states longer than the timeout.
                            getVideoPlayer().setVideoPath(new MediaSource(mFinalUrl, null));
                            checkPlayerState();

                        }

                    }
                    break;
                // Shows the current and next program bar for the playing channel. It is skipped
                // while any panel or edit pop is open, while no channel is set, or outside live
                // mode.
                case SHOW_EPG_WINDOW:
                    LogUtil.i(TAG, "handle-----------SHOW_EPG_WINDOW");
                    removeMessages(HIDE_EPG_WINDOW);
                    int autoHide = msg.arg1;
                    // The pending hide is removed first. Each showing then gets a fresh 8 s hide,
                    // scheduled below.
                    if (!isShowing("wheelEpgController") && !isShowing("liveMainController") && !isShowing("timeShiftController") && !isEditPopShowing() && mChannel != null && mPlayerFlag == 0) {
                        EpgProgram currentEpg = peekCurrentEpg(mChannel);
                        EpgProgram nextEpg = peekNextEpg(mChannel);
                        LogUtil.i(TAG, "channel = currentEpg = " + currentEpg + "nextEpg = " + nextEpg);
                        LiveController.getInstance().setAdFinished(isLoadAdFinish);
                        LiveController.getInstance().showEpgWindow(mContext, mAnchorView, mChannel, currentEpg, nextEpg);
                        // The ad is shown only once loaded. hasShowAd lets HIDE_EPG_WINDOW know it
                        // must be closed.
                        if (isLoadAdFinish && mProgramAd != null) {
                            mProgramAd.show();
                            hasShowAd = true;
                        }
                        mHandler.sendEmptyMessageDelayed(HIDE_EPG_WINDOW, 8 * 1000);
                    }
                    break;
                // The content ad is closed and rebuilt by initProgramAd only when it was loaded
                // and actually shown, so the next EPG bar gets a newly loaded ad.
                case HIDE_EPG_WINDOW:
                    LogUtil.i(TAG, "handle-----------HIDE_EPG_WINDOW");
                    LiveController.getInstance().hideEpgWindow();
                    if (isLoadAdFinish && mProgramAd != null && hasShowAd) {
                        isLoadAdFinish = false;
                        hasShowAd = false;
                        mProgramAd.close();
                        initProgramAd();
                    }
                    break;
                // Both pending codes are removed first, so repeated shows leave one HIDE_TIME, due
                // 3 s after the latest show.
                case SHOW_TIME: // show live main
                    removeMessages(HIDE_TIME);
                    removeMessages(SHOW_TIME);
                    LiveController.getInstance().prepareLiveMain(mContext).showLiveMain(mContext, mAnchorView);
                    sendEmptyMessageDelayed(HIDE_TIME, 3000);
                    break;
                case HIDE_TIME: // hide live main
                    LiveController.getInstance().hideLiveMain();
                    break;
                // arg1 is forwarded as a string index to the open channel list, and only while
                // that list is showing. The EPG bar text is refreshed either way.
                case UPDATE_EPG: // update the epg window text
                    LiveChannel channel = (LiveChannel) msg.obj;
                    String index = msg.arg1 + "";
                    LogUtil.i(TAG, "channel.NAME = " + channel.name);
                    if (mLiveMainShowing) {
                        mMainController.notifyEpgsIfSelected(channel, index);
                    }

                    setEpgWindowText();
                    break;
                // Ignored outside live mode or when AppConfig disables the tip.
                case SHOW_TS_TIP: // time shift tip
                    if (AppConfig.TS_TIP_ENABLED && mPlayerFlag == 0) {
                        showTsTip();
                    }
                    break;
                // Hides the tip in the activity and in whichever time-shift panel variant exists.
                case HIDE_TS_TIP: // hide time shift tip
                    ((VstLiveActivity) mContext).hideTsTip();
                    if (mTsController != null) {
                        mTsController.hideTip();
                    }
                    if (mTsCMController != null) {
                        mTsCMController.hideTip();
                    }
                    break;
                // Keeps the EPG bar in step with program changes by re-posting itself around each
                // program boundary of today's list.
                case NEED_FUTURE_EPG:
                    LogUtil.i(TAG, "handle-----------NEED_FUTURE_EPG");

                    // Stops the chain outside live mode. onPrepared removes and re-posts this
                    // message for channels with EPG or catch-up.
                    if (mChannel == null || mPlayerFlag != 0) {
                        break;
                    }
                    long currentTime = TimeUtil.getCurrentTime(mContext);
                    String today = DAY_FORMAT.format(new Date(currentTime));
                    ArrayList<EpgProgram> livePrograms = getEpgsByDate(mChannel, today);
                    if (livePrograms != null && livePrograms.size() > 0) {
                        int size = livePrograms.size();
                        int currentIndex = 0;
                        // Scans from the last program backward for one whose play state against
                        // now is 0.
                        for (int i = size - 1; i >= 0; i--) {
                            if (livePrograms.get(i).getPlayState(currentTime) == 0) {
                                currentIndex = i;
                                break;
                            }
                        }

                        // Walking from the end means the last entry whose getPlayState against now
                        // is 0 wins. If none matches, currentIndex stays 0, so entry 1 is taken as
                        // next. When the match is the final entry of the day, nothing is
                        // rescheduled and this check chain stops.
                        if (currentIndex == size - 1) {//已经是最后一个了,不需要再取下一个节目epg了
                            break;
                        }

                        // Example: at 20:00:00 with the next program starting at 20:30:00,
                        // deltaTime is 30 min. That is over one minute, so the check re-runs at
                        // 20:29:00.
                        EpgProgram nextLiveProgram = livePrograms.get(currentIndex + 1);
                        long deltaTime = nextLiveProgram.startTime - currentTime;
                        LogUtil.i(TAG, "deltaTime = " + deltaTime);
                        // Within a minute of the change, the EPG bar is shown now. The next check
                        // is 10 s after the start of a program of one minute or less, or one
                        // minute before the end of a longer one.
                        if (deltaTime <= NEXT_EPG_SPEC_TIME) {//不超过1分钟
                            sendMessage(obtainMessage(SHOW_EPG_WINDOW, 1, 0));
                            if (currentIndex + 2 < size) {//后面还有节目,判断下一个节目是否不超过1分钟
                                if (nextLiveProgram.endTime - nextLiveProgram.startTime <= NEXT_EPG_SPEC_TIME) {//下一个节目开始10秒后再检查
                                    sendEmptyMessageDelayed(NEED_FUTURE_EPG, 10 * 1000 + deltaTime);
                                } else {//下一个节目结束前1分钟再检查
                                    long postDelay = nextLiveProgram.endTime - currentTime;
                                    // Example: at 20:29:00, for a program running from 20:30 to
                                    // 21:15, postDelay is 46 min, so the next check comes at
                                    // 21:14:00.
                                    sendEmptyMessageDelayed(NEED_FUTURE_EPG, postDelay - NEXT_EPG_SPEC_TIME);
                                }
                            }

                        } else {
                            deltaTime = deltaTime - NEXT_EPG_SPEC_TIME;//比节目变化时间提前一分钟
                            LogUtil.i(TAG, "NEED_FUTURE_EPG-->deltaTime = " + deltaTime);
                            sendEmptyMessageDelayed(NEED_FUTURE_EPG, deltaTime);
                        }
                    }

                    break;
                // Posted by getCurrentEpg 5 s after an EPG request. It re-reads the program only
                // if the same channel (by vid) is still playing.
                case NOTIFY_EPG: // epg info requested for a channel
                    if (liveChannelEquals(mChannel, (LiveChannel) msg.obj)) {
                        LogUtil.i(TAG, "requestEpgInfo --- getCurrentEpg");
                        getCurrentEpg();
                    }
                    break;

                // msg.obj is a Boolean. true schedules a popup for the current channel; false, or
                // no channel, cancels any scheduled popup.
                case SHOW_POPUPAD: // popup ad
                    LogUtil.i(TAG, "popupmsg --= " + msg.obj + ",,,,mIsShowPopupAd = " + mIsShowPopupAd + ",,,,mIsPrepared = " + mIsPreparedShowAd + ",,,mIsRepeatShow = " + mIsRepeatShow);
                    if (mChannel != null && (Boolean) msg.obj) {
                        removeWelcome();
                        // All three flags must hold: no panel open, the stream has prepared, and
                        // repeat showing is allowed.
                        if (mIsShowPopupAd && mIsPreparedShowAd && mIsRepeatShow) {
                            PopupAdManager.getInstance(mContext).scheduleShow(mChannel.vid);
                        }
                    } else {
                        PopupAdManager.getInstance(mContext).cancelShow();
                    }
                    break;
                // msg.obj is a Boolean that starts or cancels the repeating popup schedule.
                case SHOW_REPEAT_POPUPAD: // repeated popup ad
                    if ((Boolean) msg.obj) {
                        PopupAdManager.getInstance(mContext).scheduleRepeat();
                    } else {
                        PopupAdManager.getInstance(mContext).cancelRepeat();
                    }
                    break;
                case ANALY_PROGRAM_MSG:
                    if (mChannel != null) {
                        EpgProgram epg = mCurrentLiveEpg;
                        ChannelType type = mType;
                        LiveChannel current = mChannel;
                    }

                    break;
                // The quality is saved globally and the chosen source url per vid. The next
                // changeChannel uses both to pick which source to open. mChannel must be set when
                // this runs.
                case SAVE_LAST_LIVE_QUALITY: // save the last live quality
                    LogUtil.i(TAG, "quality--mLastLiveQuality = " + mLastLiveQuality);
                    PreferenceUtil.put("last_live_quality", mLastLiveQuality);
                    PreferenceUtil.put(mChannel.vid, mLastLiveQualityUrl);
                    break;
                // Posted 2 s after the first successful start by startToPlay. MSG_HIDE_GUIDE
                // removes the image 5 s after it is added.
                case MSG_SHOW_GUIDE:
                    addWelcomeView();
                    break;
                case MSG_HIDE_GUIDE:
                    removeWelcome();
                    break;
                case MSG_PAUSE_TIME: // count the paused time
                    // Re-posts itself every 500 ms, adding 500 each time, until MSG_PAUSE_TIME is
                    // removed. For example, six ticks give 3000 ms.
                    mPauseTime += 500;
                    sendEmptyMessageDelayed(MSG_PAUSE_TIME, 500);
                    break;
                case SHOW_LIVE_TIPS:
                case SHOW_LIVE_EPG_TIPS:
                    break;
                // Posted 30 s after onPrepared, and replaced if another prepare happens first, so
                // only plays lasting 30 s are reported. Reporting and ChannelParser.parse run
                // through ThreadUtil.execute.
                case MSG_PLAY_ANALYTIC: // report the played channel
                    if (msg.obj instanceof LiveChannel) {
                        final LiveChannel playedChannel = (LiveChannel) msg.obj;
                        LogUtil.i(TAG, "play -" + playedChannel.name);
                        // The source name is worked out from mOriginPlayUrl when this task runs,
                        // not when the message was posted.
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("channelType", playedChannel.mGName);
                                map.put("channelName", playedChannel.name);
                                map.put("channelNameID", playedChannel.name + "_" + playedChannel.vid);
                                String source = SoManagerUtil.getSourceByUrl(mOriginPlayUrl);
                                map.put("source", source);

                                map = HttpRequester.encodeParams(map);
                                MobclickAgent.onEvent(mContext, "live_xiaowei_play_count_new", map);
                                String url = playedChannel.playUrl;
                                if (!TextUtils.isEmpty(url)) {
                                    Bundle data = new Bundle();
                                    data.putString("url", url);
                                    data.putString("name", playedChannel.name);
                                    data.putString("source", source);
                                    data.putBoolean("isFromWifi", playedChannel.mIsPc);
                                    ChannelParser.parse(data);
                                }
                            }
                        });
                        // Channels with shopType 1 also send a separate shop play event.
                        if (1 == playedChannel.shopType) {
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayMap<String, String> map = new ArrayMap<>();
                                    map.put("channelType", playedChannel.mGName);
                                    map.put("channelName", playedChannel.name);
                                    map.put("channelNameID", playedChannel.name + "_" + playedChannel.vid);
                                    map.put("channelID", playedChannel.vid);
                                    MobclickAgent.onEvent(mContext, "live_xw_shop_play_count", map);
                                }
                            });

                        }
                    }
                    break;

            }
        }
    };

    private static final String TAG = "LiveControllerManager";

    /**
     * Built-in categories with group "频道". Their ids equal the TYPE_*_ID constants, and
     * getChannelsByType gives FAV, HOT, CITY, ALL and DTV their own selection rules.
     */
    public static final ChannelType CUSTOM_TYPE = new ChannelType("频道", -100, "自建频道", "自建"); // 自定义频道标识
    public static final ChannelType ADD_SHARE_TYPE = new ChannelType("频道", -99, "添加分享码", "获取");// 添加分享码位置

    public static final ChannelType FAV_TYPE = new ChannelType("频道", -101, "我的收藏", "收藏");
    public static final ChannelType HOT_TYPE = new ChannelType("频道", -102, "热门频道", "热门");

    public static final ChannelType CITY_TYPE = new ChannelType("频道", -103, "省内频道", "省内");
    public static final ChannelType ALL_TYPE = new ChannelType("频道", -104, "全部频道", "全部");

    public static final ChannelType DTV_TYPE = new ChannelType("频道", -105, "数字电视", "数字");
    public static final ChannelType LOCAL_TYPE = new ChannelType("频道", -200, "本地测试", "本地");
    public static final ChannelType VIP_TYPE = new ChannelType("频道", -201, "会员测试", "本地");
    /**
     * Format string with seven positional fields (vid, name, url, ip, area, device, error code).
     * The static block prefixes it with the API base URL.
     */
    private static String ERROR_URL = "/logs/live?vid=%1$s&chname=%2$s&url=%3$s&ip=%4$s&area=%5$s&mac=%6$s&errorCode=%7$s";
    /**
     * Static and shared. The constructor sets it to mChinaZone, so day keys for EPG lookups and
     * recommendations follow that zone.
     */
    private final static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    static {
        // The EPG HandlerThread is started once per process, when the class loads.
        HandlerThread thread = new HandlerThread("live_epg");
        thread.start();
        mTaskHandler = new Handler(thread.getLooper());
        // ApiConfig is read once, when the class loads. A base URL that changes later does not
        // affect this template.
        ERROR_URL = ApiConfig.getInstance().getBaseUrl() + ERROR_URL;
    }
    /**
     * Direction of the last up/down change. Failure handling reuses it to move on in the same
     * direction, and changeChannel(LiveChannel) sets it to KEYCODE_CHANNEL_UP.
     */
    private int mLastChangeKey = KeyEvent.KEYCODE_DPAD_UP;
    /**
     * onError posts this 500 ms ahead after removing any pending copy. A burst of errors therefore
     * leads to one handleLivePlayerError call.
     */
    private Runnable handleError = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "handleLivePlayerError -->handleError");
            handleLivePlayerError();
        }
    };

    /**
     * Sends one failure report for live "频道" channels, debounced the same way as handleError.
     * Nothing is sent without a channel or an original url.
     */
    Runnable postErrorToServer = new Runnable() {
        @Override
        public void run() {
            // The GET runs through ThreadUtil.execute with user agent "vst_log". mChannel and
            // mOriginPlayUrl are read when the inner task runs.
            if (mChannel != null && mOriginPlayUrl != null)
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = String.format(ERROR_URL, mChannel.vid, Uri.encode(mChannel.name),
                                Uri.encode(mOriginPlayUrl), Utils.getIP(),
                                Uri.encode(DeviceInfo.getArea(mContext)), Uri.encode(Build.MODEL + "_" + Build.PRODUCT),
                                mErrorCode);
                        Map<String, String> heads = new HashMap<String, String>();
                        heads.put("user-agent", "vst_log");
                        HttpRequester.getInstance(mContext).doGet(url, heads);

                    }
                });

        }
    };

    /**
     * Runs initData and sends INIT_RESULT with a Boolean, so the result is handled back on
     * mHandler.
     */
    private Runnable initTask = new Runnable() {
        public void run() {
            // initData() runs on whichever thread runs this task; its result is sent as INIT_RESULT.
            boolean result = LiveControllerManager.this.initData();
            LogUtil.i(TAG, "result = " + result);
            mHandler.sendMessage(mHandler.obtainMessage(INIT_RESULT, result));
        }
    };

    /**
     * changeChannel sets it to true and onPrepared sets it to false (except in test mode). Once a
     * source has played, later failures on that channel stop at the last source and do not move to
     * another channel.
     */
    private boolean mIsEnableAutoNextChannel = false; // 测试时打开自动切换下一频道的开关

    /**
     * The channel whose play time is reported when the next changeChannel begins.
     */
    private LiveChannel mLastChannel = null; // 记录上一频道
    private int mP2pRetryCount = 0;
    private int mP2pRetryDefaultCount = 0;
    /**
     * analyticCategory reports a category name only when it differs from this one, so switching
     * within one category is reported once.
     */
    private String mLastAnalyticTypeName = null;
    /**
     * Test mode only. 3 s after a successful prepare it moves to the next source, wrapping around,
     * or changes channel when the channel has no source array.
     */
    private Runnable mNextRunnable = new Runnable() {

        @Override
        public void run() {
            if (ENABLE_AUTO_TEST_SOURCE) {
                Toast.makeText(mContext, "自动测试下一个源").show();
                if (mChannel != null && mChannel.sources != null) {
                    // Example: sourceIndex 2 of 3 sources gives (2 + 1) % 3 = 0.
                    int value = (mChannel.sourceIndex + 1) % mChannel.sources.length;
                    autoChangeSource(false, value, false);
                } else {
                    changeChannelUpOrDown(KeyEvent.KEYCODE_DPAD_UP);
                }
            }
        }
    };

    /**
     * Saves the running play time of the current "频道" channel and re-posts itself every 60 s
     * through HttpExecutor. For example, 300 s of playing with 30 s paused saves 270000 ms.
     */
    private Runnable mSavePlayRunnable = new Runnable() {
        @Override
        public void run() {
            ChannelType type = getLiveType();
            if (mChannel != null && type != null && "频道".equals(mChannel.mGName) && mStartTime > 0) {
                long playTime = System.currentTimeMillis() - mStartTime - mPauseTime;
                savePlayTime(mChannel.name, type.name, playTime);
            }
            // Re-posts even when nothing was saved, so the 60 s cycle goes on until onDetached
            // cancels it.
            postSaveLastPlayChannel(60 * 1000);
        }
    };
    /**
     * Interaction ad state: both become true when the ad fails or is closed. onPrepared keeps
     * scheduling popups once both are set, or while playTime is still below mShowAdTime.
     */
    private boolean hasCloseAd = false;
    private boolean hasShowXfAd = false;

    /**
     * Ms counted by mAdTimer since startToPrepareAd first ran. It is compared with mShowAdTime to
     * decide when to build the interaction ad.
     */
    private long playTime = 0;

    /**
     * The context must be a VstLiveActivity, because it is cast and kept as mVstLivePlayer.
     * Setting the zone on the static DAY_FORMAT affects every user of that format.
     */
    public LiveControllerManager(Context context) {
        super(context);
        setEnabled(true);
        mContext = context;
        mVstLivePlayer = (VstLiveActivity) mContext;
        DAY_FORMAT.setTimeZone(mChinaZone);
        mEpgLocalPath = mContext.getFileStreamPath("mEpgObj").getAbsolutePath();
        mUmengChannel = Utils.getUmengChannel(mContext);
        mArea = getAreaStr();
        Log.d(TAG, "mUmengChannel1111=" + mUmengChannel);
    }

    /**
     * True when more than 20 s have passed since nextTime. Errors and successful plays set
     * nextTime to 0, which makes this true.
     */
    public boolean isChangeDecod() {
        return ((System.currentTimeMillis() - nextTime) > 20000);
    }

    /**
     * nextTime is stamped only when the decode type really changes, which starts the 20 s window
     * checked by isChangeDecod.
     */
    @Override
    protected void setDecodeType(int value) {
        if (getVideoPlayer().getDecodeType() != value) {
            this.nextTime = System.currentTimeMillis();
        }
        super.setDecodeType(value);
    }

    /**
     * The three values that ChannelUrlParseTask and the parser use to mean no playable address.
     */
    private boolean isErrorUrl(String newUrl) {
        return TextUtils.isEmpty(newUrl) || "stop".equals(newUrl) || "NULL".equals(newUrl);
    }

    /**
     * Puts the remote-control hint image over the video panel, which must be a RelativeLayout. Any
     * earlier copy is removed first, so repeated calls never stack two.
     */
    private void addWelcomeView() {
        RelativeLayout videoPanel = (RelativeLayout) getVideoPlayer().getParent();
        if (mWelcomeView != null)
            try {
                videoPanel.removeView(mWelcomeView);
            } catch (Exception e) {
            }
        // Calling this again pushes MSG_HIDE_GUIDE back to 5 s from now.
        mHandler.removeMessages(MSG_HIDE_GUIDE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_GUIDE, 5000);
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

    /**
     * Does nothing if the image was never added or is already detached.
     */
    private void removeWelcome() {
        if (mWelcomeView != null && mWelcomeView.getParent() != null) {
            RelativeLayout videoPanel = (RelativeLayout) getVideoPlayer().getParent();
            videoPanel.removeView(mWelcomeView);
        }
    }

    /**
     * Hides the activity banner except for the channel with vid "10790", whose banner onPrepared
     * shows. mChannel must be non-null here.
     */
    private void callVstLivePlayerHideImg400() {
        if (!"10790".equals(mChannel.vid))
            mVstLivePlayer.hideBanner();
    }

    /**
     * Catch-up failure: toast, hide loading, release the LiveController views and set the mode
     * back to live. The channel itself is not restarted here.
     */
    private void playBackAddressException() {
        showLiveToast(mContext, mContext.getString(R.string.play_playback_url_error));
        LogUtil.i(TAG, "PLAY_PLAYBACK_URL-->HIDE_LOADING");
        mHandler.sendEmptyMessage(HIDE_LOADING);
        LiveController.getInstance().release();
        mPlayerFlag = 0;
    }

    /**
     * Starts a one-second Timer for this play attempt, but only while auto source change is
     * enabled. A stuck attempt then moves on by itself.
     */
    @Override
    public void checkPlayerState() {
        if (isAutoChangeSource) {
            mSecond = 0;
            // Each call makes its own Timer. The task's first tick cancels the timer left by the
            // previous call through mOldTimer.
            final Timer timer = new Timer();
            final int timeoutSecond = getTimeoutSecond();
            mIsCancelTimer = false;
            final LiveChannel channel = mChannel;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mOldTimer != null && !timer.equals(mOldTimer)) {
                        mOldTimer.cancel();
                    }
                    // The channel is captured at start. A channel switch or mIsCancelTimer cancels
                    // later ticks, while the rest of the current tick still runs.
                    if (!liveChannelEquals(channel, mChannel) || mIsCancelTimer) {
                        timer.cancel();
                    }
                    mOldTimer = timer;
                    mSecond++;
                    int playState = getVideoPlayer().getCurrentState();
                    // Player states 2 to 5 end the watch. Only states 0 and 1 count toward the
                    // timeout.
                    if (playState == 2 || playState == 3 || playState == 4 || playState == 5) {
                        timer.cancel();
                    }
                    // Example: with a 15 s timeout, the 15th tick still in state 0 or 1 triggers a
                    // change and cancels this timer.
                    if ((playState == 1 || playState == 0) && mSecond >= timeoutSecond) {// 换源
                        Log.e(TAG, "超时换源");
                        nextTime = 0;
                        mSecond = 0;
                        // Live mode: the next index wraps, so source 2 of 3 goes to 0. The switch
                        // is posted to mHandler because Timer tasks run on the Timer's own thread.
                        if (mPlayerFlag == 0 && mChannel.sources.length > 0) { // 正在看直播
                            final int nextIndex = (mChannel.sourceIndex + 1) % mChannel.sources.length;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    LiveControllerManager.this.autoChangeSource(true, nextIndex, true);
                                }
                            });
                        } else if (mChannel.tsSources != null && mChannel.tsSources.length > 0 && mPlayerFlag == 2) {
                            // 时移播放
                            final int nextIndex = (mChannel.tsIndex + 1) % mChannel.tsSources.length;
                            mHandler.post(new Runnable() {
                                public void run() {
                                    mChangeCount++;
                                    // Time shift tries the next source while mChangeCount stays
                                    // below the source count, then toasts and returns to live on
                                    // the same channel.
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
                        // A catch-up play that times out goes back to live.
                        if (mPlayerFlag == 1) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    playBackToLive();
                                }
                            });
                        }
                        timer.cancel();
                    }
                    LogUtil.i(TAG, "playState:-----" + mSecond + "-----" + playState);
                }
            }, 1000, 1000);
        }
    }

    /**
     * Moves to nextIndex while sources remain untried; otherwise it moves to another channel if
     * allowed. In test mode it also logs why the source ended, using the connect timeout
     * preference.
     */
    private void autoChangeSource(boolean isPlayFail, int nextIndex, boolean isChangeSource) {
        if (ENABLE_AUTO_TEST_SOURCE) {
            String timeout_sec = PreferenceUtil.getString("connect_timeout", "15秒");
            String str_source = " 源" + (mChannel.sourceIndex + 1) + "/" + mChannel.sources.length + " ";
            String reason = "播放成功";
            if (isPlayFail) {
                if (isChangeSource) {
                    reason = "播放源超时" + timeout_sec;
                } else {
                    reason = "播放源错误";
                }
            }
            Log.e(TAG, reason);
            printTestLog((isPlayFail ? "sean333, " : "sean222, ") + mChannel.name + " " + mChannel.mNum + " "
                    + mChannel.channelId + " " + mChannel.vid + " " + reason + str_source + mOriginPlayUrl);
        }
        // mChangeCount is raised inside changeLiveSource (countChange true). With 3 sources, calls
        // at counts 0 and 1 switch, and at count 2 it stops switching.
        if (mChangeCount < mChannel.sources.length - 1) {
            mIsSaveLastLiveQuality = false;
            changeLiveSource(nextIndex, true);
        } else {
            // The channel change reuses mLastChangeKey's direction and resets mChangeCount for the
            // new channel.
            if (mIsEnableAutoNextChannel) {
                showLiveToast(mContext, mContext.getString(R.string.chang_next_channel));
                mIsSaveLastLiveQuality = false;
                if (ENABLE_AUTO_TEST_SOURCE) {
                    printTestLog("sean111, " + mChannel.name + " " + mChannel.mNum + " " + mChannel.channelId
                            + " " + mChannel.vid + " 测试完毕，自动切到下一个频道");
                }
                noticePlayFail();
                changeChannelUpOrDown(mLastChangeKey);
                mChangeCount = 0;
            }

        }
    }

    /**
     * Reads the timeout preference, for example "20秒", takes the part before "秒" and never returns
     * less than 15. So "20秒" gives 20 and "10秒" gives 15.
     */
    private int getTimeoutSecond() {
        String timeOutSecond = PreferenceUtil.getString("connect_timeout", "15秒");
        int value = NumberParser.parseInt(timeOutSecond.split("秒")[0]);
        return Math.max(15, value);
    }

    public void setIsCancelTimer(boolean value) {
        mIsCancelTimer = value;
    }
    private GestureDetector mGestureDetector = null;//手势探测器

    private boolean isShowChannelNo = false;//是否显示换台频道号
    private boolean hasGetPcCustom = false;//是否拿到自定义的频道
    private int mPlaySuccessCount = 0;//播放成功的源数量

    //是否三方跳转过来的
    private boolean mIsFromThird = false;


    /**
     * Starts a one-second stall watch, used when onInfo reports a stall start (701) and only while
     * auto source change is on. It counts seconds while mIsBuff stays true on the same channel.
     */
    private void checkIsBuff() {
        if (!isAutoChangeSource) {
            return;
        }
        // The timer cancels itself once the stall ends, the channel changes or mIsCancelTimer is
        // set. mBuffTime counts only while none of these happens.
        final Timer timer = new Timer();
        mBuffTime = 0;
        final int timeoutSecond = getTimeoutSecond();
        mIsCancelTimer = false;
        final LiveChannel channel = mChannel;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // As in checkPlayerState, the newest timer's first tick cancels the previous stall
                // timer.
                if (mOldBuffTimer != null && !timer.equals(mOldBuffTimer)) {
                    mOldBuffTimer.cancel();
                }
                mOldBuffTimer = timer;
                if (mIsBuff && liveChannelEquals(channel, mChannel) && !mIsCancelTimer) {
                    mBuffTime++;
                } else {
                    timer.cancel();
                }
                // Example: with a 15 s timeout, the 15th consecutive stalled second acts and then
                // cancels this timer.
                if (mBuffTime >= timeoutSecond) {
                    if (mPlayerFlag == 0 && mChannel.sources.length > 0) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String url = mChannel.sources[mChannel.sourceIndex];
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
                                    int nextIndex = (mChannel.sourceIndex + 1) % (mChannel.sources.length);
                                    mBuffChangeCount++;
                                    // Switches while the count is below length, so each other
                                    // source is tried once: with 2 sources, count 1 switches and
                                    // count 2 does not. Past that, the channel changes only if
                                    // auto next channel is enabled, in the direction of the last
                                    // channel key.
                                    if (mBuffChangeCount < mChannel.sources.length) {
                                        changeLiveSource(nextIndex, true);
                                    } else {
                                        if (mIsEnableAutoNextChannel) {
                                            showLiveToast(mContext, mContext.getString(R.string.chang_next_channel));
                                            changeChannelUpOrDown(mLastChangeKey);
                                            mBuffChangeCount = 0;
                                        }
                                    }
                                }
                            }
                        });
                    } else if (mChannel.tsSources != null && mChannel.tsSources.length > 0 && mPlayerFlag == 2) {
                        // The next time-shift index wraps around. For example, tsIndex 1 of 2
                        // gives 0.
                        final int tsIndex = (mChannel.tsIndex + 1) % (mChannel.tsSources.length);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBuffChangeCount++;
                                // Tries each ts source up to tsSources.length - 1 times. After that
                                // it returns to live on the same channel and resets the count.
                                if (mBuffChangeCount < mChannel.tsSources.length) {
                                    showLiveToast(mContext, mContext.getString(R.string.change_next_ts_sources));
                                    changeTsSource(tsIndex);
                                } else {
                                    //在时移界面直接返回直播并切换到直播源，不进行换台
                                    showLiveToast(mContext, mContext.getString(R.string.timeout_return_live));
                                    changeChannel(mChannel, false);
                                    mBuffChangeCount = 0;
                                }
                            }
                        });
                    }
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
            // Passes the channel name, vid and the number of sources that played since the last
            // channel change to ChannelParser.
            Bundle bundle = new Bundle();
            bundle.putString("name", channel.name);
            bundle.putString("vid", channel.vid);
            bundle.putInt("successCount", mPlaySuccessCount);
            ChannelParser.notifyPlayFail(bundle);
            if (ENABLE_AUTO_TEST_SOURCE && mPlaySuccessCount == 0) {//表示源全部不成功
                printTestLog("sean444, " + channel.name + " " + channel.mGName + " " + channel.channelId + " " + channel.vid + " 源全都不能播放");
            }
        }
    }


    /**
     * 通过vid来重复推荐
     *
     * @param vid
     */
    public void repeatShow(String vid) {
        // Logs mChannel.vid, so a channel must be set. Only a request for the vid now playing
        // re-enables repeat popups.
        LogUtil.i(TAG, "vid --- = " + vid + ",mVid ---= " + mChannel.vid);
        // Re-shows only for the channel now playing. SHOW_POPUPAD carries true for the handler.
        if (TextUtils.equals(mChannel.vid, vid)) {
            mIsRepeatShow = true;
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, true));
        }
    }


    /**
     * Logs the previous value before setting the new one.
     */
    public void isRepeatShow(boolean isShow) {
        LogUtil.i(TAG, "popupadmsg -- mIsRepeatShow = " + mIsRepeatShow);
        mIsRepeatShow = isShow;
    }


    /**
     * 强弹广告
     *
     * @param isRepeat
     */
    private void dynamicShowAds(final boolean isRepeat) {
        // The manager is created once with whatever info existed then. Loading happens only after
        // a ShowAdReceiver broadcast has set mDynamicAdsInfo, and show is posted to mHandler.
        if (mDynamicAdsManager == null) {
            mDynamicAdsManager = new DynamicAdsManager(getVideoPlayer(), mDynamicAdsInfo);
        }
        if (mDynamicAdsInfo != null) {
            mDynamicAdsManager.loadAds(mDynamicAdsInfo, mChannel, new DynamicAdsManager.DynamicAdsListener() {
                @Override
                public void onLoaded(LiveChannel channel, final DynamicAdsInfo info) {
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

    /**
     * Creates the manager on first use. The loaded ads are applied on mHandler only if the channel
     * they were loaded for is still current.
     */
    @Override
    public void showAds(String position) {
        if (mAdsManager == null) {
            mAdsManager = new AdsManager(getVideoPlayer());
        }
        mAdsManager.loadAds(position, mChannel, new AdsManager.AdsListener() {
            @Override
            public void onAdsLoaded(final LiveChannel channel, final ArrayList<AdItem> ads) {
                // The channels are compared by vid, so results that arrive after a channel switch
                // are dropped.
                if (liveChannelEquals(channel, mChannel)) {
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

    /**
     * The notice manager is created on first use, then the given notice is set and shown.
     */
    @Override
    public void showNotice(NoticeInfo info) {
        if (mNoticeManager == null) {
            mNoticeManager = new NoticeManager(getVideoPlayer());
        }
        mNoticeManager.setNotice(info);
        mNoticeManager.show();
    }

    /**
     * Re-runs showAds and showNotice with null, and only for managers that already exist, so it
     * never creates one.
     */
    @Override
    public void hideBanAndNotice() {
        if (mAdsManager != null) {
            showAds(null);
        }
        if (mNoticeManager != null) {
            showNotice(null);
        }
    }


    /**
     * Restores both tip counters from strings like "57#1". The counter is reset to 0 when the
     * stored version code differs from the installed one, so a new version shows its tips again.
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
                // If the stored numbers fail to parse, prevVersionCode stays 0, so the counter
                // resets unless the installed version code is 0.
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
     * Adds one to each counter whose flag was set and saves it with the current version code.
     * onDetached calls this.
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
     * Creates each panel once and registers it with putController. The CM build gets the CM menu,
     * seek and time-shift variants, other builds the regular ones; the main list, settings, QQ and
     * wheel EPG panels are shared.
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

        // Time-shift panel variant, chosen by ComponentContext.isCM like the menu and seek panels
        // above.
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
     * Updates one setting flag by its preference key. Unknown keys are ignored.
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

    /**
     * Reads stored tips and settings, applies the saved scale, opens the database helpers, builds
     * the panels, queues INIT_LIVE and registers the receivers, in that order.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        LogUtil.i(TAG, "onAttached");
        readTipsCount();
        mP2pRetryDefaultCount = ChannelParser.getP2pRetryCount();
        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener());
        mScaleSize = ScaleUtil.getScaleSize(mContext);

        // Settings are loaded before the scale is applied to the player.
        if (ComponentContext.isCM) {
            initCMLiveSetting();
        } else {
            initLiveSetting();
        }
        if (getVideoPlayer() != null) {
            getVideoPlayer().changeScale(mScaleSize);
        }


        // The database helpers must exist before INIT_LIVE, because initTask uses mLiveDBHelper
        // and initArgs uses mRecodeHelper.
        mLiveDBHelper = MainLiveDBHelper.getInstance(mContext);
        LogUtil.i(TAG, "plugin-->mLiveDBHelper = " + mLiveDBHelper);
        mRecodeHelper = new CustomChannelStore(mContext);

        // Controllers and database helpers exist before INIT_LIVE is queued.
        initController();
        mHandler.sendEmptyMessage(INIT_LIVE);
        initAndRegisterReceiver();

    }


    /**
     * Reloads the key and display settings from preferences and then resumes playback. The default
     * for showing channel numbers depends on mUmengChannel.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        LogUtil.i(TAG, "onResume-->");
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
            // The first resume after the boot page clears the flag and starts playing if init
            // already succeeded. If init failed, it shows the failure toast; if init is still
            // running, INIT_RESULT starts play.
            PreferenceUtil.putBoolean("is_show_bootpage", false);
            LogUtil.i(TAG, "onResume-->isInitSuccess = " + isInitSuccess + ",isInitData = " + isInitData);
            if (isInitSuccess) {
                startToPlay();
            } else if (isInitData) {
                showLiveToast(mContext, mContext.getString(R.string.init_live_data_failure));
            }
        } else {
            // Later resumes replay only once the activity reports its native libraries loaded. PC
            // and share channels are re-read first.
            boolean isSoLoaded = mVstLivePlayer.isInitSoLoad();
            LogUtil.i(TAG, "isInitSoLoad = " + isSoLoaded);
            if (isSoLoaded) {
                hasGetPcCustom = initPcCustom();
                initCustomChannel();
                LogUtil.i(TAG, "mPlayerFlag = " + mPlayerFlag + ",mChannel = " + mChannel);
                // Live and catch-up both restart live on the current channel, and changeChannel
                // resets the mode to 0. Time shift resumes at the saved shift offset.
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

    /**
     * Stops the timeout watchers, pauses, drops loading and releases any VJ stream through
     * ThreadUtil.execute.
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // mIsCancelTimer is checked by both Timer tasks on their next tick.
        mIsCancelTimer = true;
        LogUtil.i(TAG, "onPause");
        if (getVideoPlayer() != null) {
            getVideoPlayer().pause();
            // Drops a pending SHOW_LOADING before sending HIDE_LOADING, so loading is not shown
            // again after the pause.
            mHandler.removeMessages(SHOW_LOADING);
            LogUtil.i(TAG, "onPause-->HIDE_LOADING");
            mHandler.sendEmptyMessage(HIDE_LOADING);
        }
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


        // The player's position is stored in mSeekPosition when pausing.
        if (getVideoPlayer() != null) {
            mSeekPosition = (int) getVideoPlayer().getPosition();
        }
    }

    /**
     * Hides panels, saves the tip counts, clears both handlers, closes both database helpers,
     * unregisters the receivers and releases every ad and timer.
     */
    @Override
    public void onDetached() {
        super.onDetached();
        LogUtil.i(TAG, "onDetached isFromThird = " + mIsFromThird);
        hide();
        writeTipsCount();
        // Handler queues are emptied before the database helpers close, so queued messages cannot
        // use closed helpers afterward.
        mHandler.removeCallbacksAndMessages(null);
        mRecommendHandler.removeCallbacksAndMessages(null);
        mRecodeHelper.close();
        mLiveDBHelper.close();
        unregisterReceiver();
        LiveController.getInstance().release();

        // When the screen was opened from a third-party launch, SoManagerUtil.exit is called
        // instead of stopSoServer.
        if (mIsFromThird) {
            SoManagerUtil.exit();
        } else {
            SoManagerUtil.stopSoServer();
        }

        if (mPlayAd != null) {
            mPlayAd.close();
            mPlayAd = null;
        }
        HttpExecutor.cancel(mSavePlayRunnable);
        if (mAdTimer != null) mAdTimer.cancel();
        if (mOldTimer != null) mOldTimer.cancel();
        if (mOldBuffTimer != null) mOldBuffTimer.cancel();
        if (mProgramAd != null) mProgramAd.close();
    }


    /**
     * Builds a time-shift URL for a point timeOffset before the current time and hands it to the
     * handler as PLAY_TS_URL.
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
            // Example: timeOffset 60000 asks for a stream starting one minute before TimeUtil's
            // current time.
            String finalUrl = SoManagerUtil.getTimerShiftUrl(url, TimeUtil.getCurrentTime(mContext) - timeOffset);
            LogUtil.i(TAG, "ts-->finalUrl = " + finalUrl);
            mHandler.sendMessage(mHandler.obtainMessage(PLAY_TS_URL, finalUrl));
        }
    }
	/**
	 * 输入的数字键内容
	 */
	private String mKeyNumString = "";

	/**
	 * Besides storing the view, this makes this manager the player's event listener and records
	 * the parent as anchor. initProgramAd does nothing until setAdBuilder has been called.
	 */
	@Override
	public void setVideoPlayer(ZxVideoView videoPlayer) {
		super.setVideoPlayer(videoPlayer);
		getVideoPlayer().setVideoEventListener(this);
		mAnchorView = (ViewGroup) videoPlayer.getParent();
		initProgramAd();
	}
	
	/**
	 * The stored view is cast to the player VideoView type, so a view set through setVideoPlayer
	 * must be one.
	 */
	@Override
	public VideoView getVideoPlayer() {
		return (VideoView)super.getVideoPlayer();
	}

	/**
	 * Checks keys in order: reversed left/right, long-press OK, OK release, then first presses of
	 * digit, arrow, menu and back keys. Anything not consumed goes to the base class.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogUtil.i(TAG, "xwkey-->LiveControllerManager-->dispatchKeyEvent");
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		LogUtil.i(TAG, "action-->"+action);
		// firstDown ignores auto-repeat, so holding an arrow key changes channel only once.
		boolean firstDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
		boolean numKeyDown = isNumKey(keyCode);
		
		// 旋转输入的左右键翻转
		if (isReverseLeftRight && event.getAction() == KeyEvent.ACTION_DOWN) {
			// With left/right reversal on, the activity handles left and right on key-down and
			// nothing else sees them.
			if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				((VstLiveActivity) mContext).handleLeftRight(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? true : false);

				return true;
			}
		}
		// Long-press OK is checked before OK release, so a long press opens the settings menu
		// instead of the channel list.
		if (event.isLongPress() && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			show(ComponentContext.isCM ? "MenuCMController" : "MenuController");
			MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");
			return true;
		}
		// A short OK press acts on release. It dismisses the guide, goes to the small popup ad if
		// one is visible, and otherwise opens the channel list.
		if (event.getRepeatCount() == 0 && isConfirmKey(event.getKeyCode()) && event.getAction() == KeyEvent.ACTION_UP) {
			mIsFirstShowOkNotice = false;
			removeWelcome();
			// An OK press on a visible popup ad is handled as an ad click and does not open the
			// channel list.
			PopupWindow popupWindow = PopupAdManager.getInstance(mContext).getPopupWindow();
			// 小弹出广告显示时，OK键交给广告处理
			if (popupWindow != null && popupWindow.isShowing()) {
				PopupAdManager.getInstance(mContext).handleAdClick();
				return true;
			} else {
				mHandler.sendEmptyMessage(SHOW_TIME);
				mMainController.setAutoHideTime(10000);
				if (mShowLiveEpgTipsCount < MAX_SHOW_TIP_TIME) {
					mHandler.sendEmptyMessageDelayed(SHOW_LIVE_EPG_TIPS, 1000);
				}
				LogUtil.i(TAG, "hasGetPcCustom = " + hasGetPcCustom);
				if (hasGetPcCustom) {
					mMainController.loadPushRootsFromAssets();
				} else {
					mMainController.loadRootsFromAssets();
				}
				
				show("liveMainController", -1);
				MobclickAgent.onEvent(mContext, "30param_live_count", "直播频道列表");
				return true;
			}
		} else if (firstDown && isInitPlayer) {
			// Digits are handled only for channels in group "频道". They collect into mKeyNumString
			// through handleNumKey.
			if (mChannel != null && "频道".equals(mChannel.mGName) && numKeyDown) {

				handleNumKey(keyCode);
				return true;
			} else if (!isReverseLeftRight && AppConfig.enableTimeShift && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				// In catch-up, left/right open seeking. In other modes they open the time-shift
				// panel unless mUmengChannel is "live_singleskyworth".
				if (mPlayerFlag == 1) {
					show("seekController");
				} else if (!"live_singleskyworth".equals(mUmengChannel)) {
					show("timeShiftController", -1);
					MobclickAgent.onEvent(mContext, "30param_live_count", "直播时移");
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				// Up changes channel except in catch-up, where it opens the seek panel. The key is
				// stored so failure handling reuses the direction.
				if (mPlayerFlag == 1) {
					show("seekController");
				} else {
					mLastChangeKey = keyCode;
					changeChannelUpOrDown(keyCode);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Down changes channel only in live mode. In time shift it opens the time-shift
				// panel, and in catch-up it is consumed with no action.
				if (mPlayerFlag == 0) {
					mLastChangeKey = keyCode;
					changeChannelUpOrDown(keyCode);
				} else if (mPlayerFlag == 2 && AppConfig.enableTimeShift && !"live_singleskyworth".equals(mUmengChannel)) {
					show("timeShiftController", -1);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (ComponentContext.isCM) {
					show("MenuCMController");
				} else {
					show("MenuController");
				}
				MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back closes, in order: the interaction ad, an inner settings view, any open
				// panel. After that it returns from catch-up or time shift to live; in live mode
				// with nothing open it falls through to the base class.
				if (mPlayAd != null) {
						mPlayAd.close();
						mPlayAd = null;
						return true;
				}
				// An inner settings view gets the back key first, so back leaves that view before
				// the settings panel closes.
				if (isShowing("settingController") && mSettingController != null && mSettingController.isInnerViewShowing()) {
					return mSettingController.dispatchKeyEvent(event);
				}
				if (isShowing()) {
					hide();
					LogUtil.i(TAG, "hide---------------->");
					return true;
				} else if (mPlayerFlag != 0) {// 如果当前不在正常直播状态 返回键切换到直播
					changeChannel(mChannel, false);
					return true;
				}
			}
		}
		// Keys not consumed above, including key-ups other than OK, go to the base controller.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The event goes to the gesture detector and is then always consumed, so no view below sees
	 * touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * 处理数字键输入
	 */
	private void handleNumKey(int keyCode) {
		// Nothing happens without a number view. Each digit restarts a 1 s timer, so keys 1 then 2
		// in quick succession give "12", and channel 12 is chosen 1 s after the last press.
		if (LiveController.getInstance().getNumView(mContext) == null) return;

		// HANDLE_KEY_NUM is rescheduled on every digit, so it fires only 1000 ms after the last key
		// press.
		mHandler.removeMessages(HANDLE_KEY_NUM);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLE_KEY_NUM), 1000L);
		// At most four digits are kept. A fifth press still restarts the timer and redraws the
		// text without adding a digit.
		if (mKeyNumString.length() < 4) {
			mKeyNumString = mKeyNumString + String.valueOf(keyCode - KeyEvent.KEYCODE_0);
		}
		LiveController.getInstance().setNumText(mKeyNumString).showAt(mAnchorView);
	}

	/**
	 * Drops pending EPG fetches on the shared static task handler, including ones posted by other
	 * instances.
	 */
	public void clearTask() {
		mTaskHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 重置提示显隐时间
	 */
	public void resendTsTip() {
		// Pushes a pending time-shift tip back to 10 s from now. If none is pending, nothing is
		// scheduled.
		if (mHandler.hasMessages(SHOW_TS_TIP)) {
			removeAndSendMessagesDelayed(SHOW_TS_TIP, 10 * 1000);
		}
	}

	/**
	 * True if the favourite editor or the custom channel editor is on screen; both block the EPG
	 * bar and the time-shift tip.
	 */
	private boolean isEditPopShowing() {
		return (mEditChannelPop != null && mEditChannelPop.isShowing()) ||
				(mEditCustomPop != null && mEditCustomPop.isShowing());
	}
	
	/**
	 * 显示时移提示
	 */
	private void showTsTip() {
		// The tip opens the time-shift panel itself at most three times per install (preference
		// "liveNewTsTip") and once per instance (hasShowTip). After that it may show the
		// activity's own tip. mChannel must be set.
		boolean isShowing = isShowing();
		LogUtil.i(TAG, "big--showTsTip = " + isShowing);
		if (!isShowing && !isEditPopShowing()) {
			if (!isShowing("timeShiftController")) {
				if (mChannel.tsSources != null && mChannel.tsSources.length > 0 && !"live_singleskyworth".equals(Utils.getUmengChannel(mContext))) {
					int count = PreferenceUtil.getInt("liveNewTsTip");// 记录使用次数
					LogUtil.i(TAG, "big--showTsTip count-->" + count);
					// Example: with a stored count of 2, the panel tip shows once more and the
					// count becomes 3, after which only the activity variant can show.
					if (count < 3 && !hasShowTip) {
						show("timeShiftController", -1);
						PreferenceUtil.putInt("liveNewTsTip", count + 1);

						if (ComponentContext.isCM) {
							mTsCMController.showTip();
						} else {
							mTsController.showTip();
						}
						hasShowTip = true;
					} else if (AppConfig.showTsTipInActivity) {
						((VstLiveActivity) mContext).showTsTip();
					}
					
					// The tip is hidden 10 s later, whichever variant showed, provided the channel
					// supports time shift.
					mHandler.sendEmptyMessageDelayed(HIDE_TS_TIP, 10 * 1000);
				}
			}
		} else {
			// 如果有其它UI显示，10s后重新计数显示
			mHandler.sendEmptyMessageDelayed(SHOW_TS_TIP, 10 * 1000);
		}

	}

	/**
	 * 是否初始化基础信息完成
	 */
	public boolean isDataInit() {
		return isInitData;
	}

	/**
	 * 判断两个频道信息是否相同
	 */
	private boolean liveChannelEquals(LiveChannel channel1, LiveChannel channel2) {
		// Channels are equal when their vids are equal. If either one is null the result is false,
		// even when both are null.
		if (channel1 != null && channel2 != null) {
			if (channel1.vid.equals(channel2.vid)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public void requestEpgInfo(LiveChannel channel, String datestr) {
		// Requests a day's EPG only when EPG is enabled and no list for that channel and day is
		// cached.
		if (AppConfig.isEpgDisabled())
			return;
		ArrayList<EpgProgram> epgsByDate = getEpgsByDate(channel, datestr);
		if (epgsByDate == null) {
			LogUtil.i(TAG, "name" + channel.name + ",epgsByDate = null");
			// postAtFrontOfQueue puts the request for the channel being looked at ahead of older
			// queued fetches.
			mTaskHandler.postAtFrontOfQueue(EpgManager.getInstance(mContext, mHandler).newRequestTask(channel, datestr));
		}
	}

	@SuppressWarnings("unused")
	private void setEpgWindowText() {

		// Refreshes the bar only while it is on screen. The ad-finished state is passed along so
		// the bar can lay out around the ad.
		if (mChannel != null && LiveController.getInstance().isEpgWindowShowing()) {
			EpgProgram curProgram = peekCurrentEpg(mChannel);
			EpgProgram nextProgram = peekNextEpg(mChannel);
			LiveController.getInstance().setAdFinished(isLoadAdFinish);
			LiveController.getInstance().setEpg(curProgram, nextProgram);
		}
	}

	/**
	 * Requests the day's list only when no current program is known for that channel, day and
	 * time.
	 */
	private void getEpgInfo(LiveChannel channel, String datestr, long curTime) {
		EpgProgram program = peekCurrentEpg(channel, datestr, curTime);
		if (program == null) {
			requestEpgInfo(channel, datestr);
		}
	}

	/**
	 * 获得当前节目信息 没有则拉取
	 */
	@SuppressWarnings("unused")
	public void getCurrentEpg() {
		
		// Stores the current program for mChannel, or null if none is cached. getLiveEpg returns
		// it and onChangeLiveEpg overrides it for catch-up.
		mCurrentLiveEpg = peekCurrentEpg(mChannel);
		if (mCurrentLiveEpg == null) {
			LogUtil.i(TAG, "getCurrentEpg-->mCurrentLiveEpg ==null");
			// If no program is known, an EPG fetch for today is queued and NOTIFY_EPG re-checks
			// this channel 5 s later.
			requestEpgInfo(mChannel, DAY_FORMAT.format(new Date(TimeUtil.getCurrentTime(mContext))));
			Message msg = mHandler.obtainMessage(NOTIFY_EPG);
			msg.obj = mChannel;
			mHandler.sendMessageDelayed(msg, 5 * 1000);
		}

	}

	// ========================== EPG相关操作 ======================
	public ArrayList<EpgProgram> getEpgsByDate(LiveChannel channel, String date) {
		// These wrappers delegate to the EpgManager singleton, which receives mHandler along with
		// the context.
		return EpgManager.getInstance(mContext, mHandler).getEpgsByDate(channel, date);
	}

	public EpgProgram peekCurrentEpg(LiveChannel channel) {
		return EpgManager.getInstance(mContext, mHandler).getCurrentEpg(channel);
	}

	public EpgProgram peekCurrentEpg(LiveChannel channel, String datestr, long curTime) {
		return EpgManager.getInstance(mContext, mHandler).getCurrentEpg(channel, datestr, curTime);
	}

	public EpgProgram peekNextEpg(LiveChannel channel) {
		return EpgManager.getInstance(mContext, mHandler).getNextEpg(channel);
	}

	public EpgProgram getEpgByTime(long curTime, LiveChannel channel) {
		return EpgManager.getInstance(mContext, mHandler).getEpgByTime(curTime, channel);
	}

	public EpgProgram getLiveEpg(){
		return mCurrentLiveEpg;
	}
	
	/**
	 * Returns the configured start channel vid, or -1 when the start-channel preference is off.
	 */
	private int getStartChannelVid() {
		if (PreferenceUtil.getBoolean("enable_start_channel", true)) {
			return ChannelParser.getStartChannelVid();
		} else {
			return -1;
		}
	}
	
	/**
	 * Picks the vid to open, first match wins: a positive start-channel vid (except in test mode),
	 * then the vid of the most recent play record, then the fixed vid "10001".
	 */
	private String getLastPlayVid() {
		int lastVid = getStartChannelVid();
		LogUtil.i(TAG, "lastVid = " + lastVid);
		if (!ENABLE_AUTO_TEST_SOURCE && lastVid > 0) {
			return lastVid+"";
		}
		// The cursor is closed in finally, and a query failure falls through to the fixed vid.
		if (mRecodeHelper != null) {
			Cursor cursor = null;
			try {
				cursor = mRecodeHelper.queryLastPlayRecord();
				if (cursor != null && cursor.moveToNext()) {
					return cursor.getString(cursor.getColumnIndex("vid"));
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return "10001";
	}

	/**
	 * Chooses mType and mChannel from preferences, launch arguments and play history, then starts
	 * playing unless the boot page is due. Every failure is caught, so INIT_RESULT's handling
	 * always goes on.
	 */
	@SuppressWarnings("unused")
	private void initArgs() {
		try {
			// Reports the play time saved by the last session before any new play can overwrite
			// that record.
			checkLastPlayTimeRecord();
			
			String vid = null;
			int typeId = -1;
			// Category preference: the favourites category when "enter_live_fav" is set, otherwise
			// the id saved by onPrepared, with -1 meaning none.
			boolean isEnterFav = PreferenceUtil.getBoolean("enter_live_fav", false);
			if (isEnterFav) {  /** 首次进入显示收藏频道 **/
				typeId = TYPE_FAV_ID;
			} else {
				typeId = PreferenceUtil.getInt("last_channel_type_id", -1);
			}

			// Launch extras can name a vid, a category id, a push address and whether the launch
			// came from a third party. They override the saved values.
			Bundle args = getMArguments();
			if (args != null) {
				vid = args.getString("vid");
				LogUtil.i(TAG, "vid = " + vid);
				mIsFromThird = args.getBoolean("isFromThird", false);
				typeId = args.getInt("typeId", typeId);
				mPushUrl = args.getString("pushUrl");
			}
			
			// Test mode and an active start channel both clear the category, so the channel is
			// chosen by vid alone.
			if (ENABLE_AUTO_TEST_SOURCE) {
				printTestLog("------------开始测试----系统时间:"+new Date(TimeUtil.getCurrentTime(mContext)).toLocaleString()+"-------model:"+Build.MODEL+"------------");
				typeId = -1;
			}
			
			if (!ENABLE_AUTO_TEST_SOURCE && getStartChannelVid() > 0) {
				typeId = -1;
			}
			
			LogUtil.i(TAG, "result = vid = " + vid);
			// An explicit vid wins. If it is unknown, the first channel of the current category is
			// used.
			if (vid != null) {
				mChannel = getChannelByVidOrNum(vid);
				if (mChannel == null) {
					ArrayList<LiveChannel> channels = getChannelsByType(mType);
					if (channels != null && channels.size() > 0) {
						mChannel = channels.get(0);
					}
				}
			} else if (typeId != -1) {
				// Looks up the category id only among types whose group equals the saved root
				// ("频道" by default). If none matches, mType keeps its value.
				ArrayList<ChannelType> newTypes = new ArrayList<ChannelType>();
				// 根据类型中的字段判断分类获取状态
				String typeRoot = PreferenceUtil.getString("type_root_from", "频道");
				for (ChannelType channelType : mAllTypes) {
					if (channelType.group.equals(typeRoot))
						newTypes.add(channelType);
				}
				
				// The category's own list decides the channel below; with an empty list, the code
				// falls back to ALL_TYPE.
				int size = newTypes.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						if (newTypes.get(i).id == typeId) {
							mType = newTypes.get(i);
							break;
						}
					}
				}
				LogUtil.i(TAG, "initArgs mytype-->" + mType.name);
				ArrayList<LiveChannel> channels = getChannelsByType(mType);
				if (channels != null&& channels.size() > 0) {
					String lastPlayVid = getLastPlayVid();
					LogUtil.i(TAG, "vid = " + lastPlayVid);
					if (lastPlayVid != null) {
						// The last vid is looked up in the saved root's group. If it is not in the
						// chosen category, the category's first channel is used instead.
						mChannel = getChannelByVidOrNum(lastPlayVid, typeRoot);
						/* 找不到频道或频道不在该分类中时，取该分类的第一个 */
						if (mChannel == null || (mChannel !=null && !channels.contains(mChannel))) {
							mChannel = channels.get(0);
						}
					}
				} else {
					// With an empty category, ALL_TYPE is used with the last vid, or the first
					// channel in it.
					mType = ALL_TYPE;
					String lastPlayVid = getLastPlayVid();
					LogUtil.i(TAG, "vid = " + lastPlayVid);
					mChannel = getChannelByVidOrNum(lastPlayVid);
					
					if (mChannel == null) {
						channels = getChannelsByType(mType);
						if (channels != null && channels.size() > 0) {
							mChannel = channels.get(0);
						}
					}
				}
			} else {
				// With no category, only the last vid is used, falling back to the first channel
				// of the current category.
				String lastPlayVid = getLastPlayVid();
				LogUtil.i(TAG, "vid = " + lastPlayVid);
				if (lastPlayVid != null) {
					mChannel = getChannelByVidOrNum(lastPlayVid);
					if (mChannel == null) {
						ArrayList<LiveChannel> channels = getChannelsByType(mType);
						if (channels != null && channels.size() > 0) {
							mChannel = channels.get(0);
						}
					}
				}
			}
			
			// If nothing was found, the first ALL_TYPE channel is used. If that list is empty too,
			// mChannel stays null and startToPlay does nothing.
			if (mChannel == null) {
				//找不到频道就显示第一个
				setChannelToFirst(ALL_TYPE);
			}
			//显示引导页的时候不播放视频
			if (!PreferenceUtil.getBoolean("is_show_bootpage", true)) {
				// While the boot page is pending, play is left to onActivityResume.
				startToPlay();
			}
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Changes mChannel and mType together, and only when the category has channels; otherwise both
	 * are left unchanged.
	 */
	private void setChannelToFirst(ChannelType type) {
		ArrayList<LiveChannel> channels = getChannelsByType(type);
		if (channels != null && channels.size() > 0) {
			LogUtil.i(TAG, "setChannelToFirst " + type);
			mChannel = channels.get(0);
			mType = type;
		}
	}
	
	public boolean isFromThird() {
		return mIsFromThird;
	}

	/**
	 * Plays mChannel only when a channel is set and the activity reports the player ready.
	 * Otherwise it returns silently, and onActivityResume or a later INIT_RESULT call must start
	 * play.
	 */
	public void startToPlay() {
		
		boolean isRender = mVstLivePlayer.isPlayerReady();
		
		if (mChannel != null && isRender) {
			// PC and share channels are reloaded before each start, so lists pushed while away are
			// included.
			hasGetPcCustom = initPcCustom();
			initCustomChannel();
			changeChannel(mChannel, false);
			// The isInitPlayer guard makes MSG_SHOW_GUIDE fire only once, 2 s after the first
			// successful start.
			if(!isInitPlayer) {
				isInitPlayer = true;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(MSG_SHOW_GUIDE);
					}
				}, 2 * 1000);
				
			}
			// The live tip is scheduled only until it has been counted MAX_SHOW_TIP_TIME times.
			if (mShowLiveTipsCount < MAX_SHOW_TIP_TIME) {
				mHandler.sendEmptyMessageDelayed(SHOW_LIVE_TIPS, 2000);
			}
		}
	}

	/**
	 * Falls back to ALL_TYPE when the current "频道" category is hidden, or when mChannel's vid
	 * appears in that category's saved id list.
	 */
	public void refreshMyFav() {
		if (mType != null && mChannel != null && mRecodeHelper != null) {
			if ("频道".equals(mType.group)) {
				 // A hidden category stops here, so its id list is not read.
				 ArrayList<Integer> typeIds = getHideTypes();
				 if(typeIds != null && typeIds.contains(mType.id)){
					 mType = ALL_TYPE;
					 return;
				 }
				ArrayList<String> lids = mRecodeHelper.getChannelIds(mType.id);
				if (lids != null && lids.contains(mChannel.vid)) {
					mType = ALL_TYPE;
				}
			}
		}
	}

	/**
	 * Returns the result of initLocalChannel alone; initTask passes it on as INIT_RESULT.
	 */
	private boolean initData() {
		boolean dataInit = false;
		dataInit = initLocalChannel();
		LogUtil.i(TAG, "initData-->result = " + dataInit);
		if (!dataInit)
			return dataInit;
		
		return dataInit;
	}
    //所有的分类，用于给播放器用的
    private ArrayList<ChannelType> mAllTypes = new ArrayList<>();
    //数据库帮助类
    private MainLiveDBHelper mLiveDBHelper = null;

    /**
     * The first initCustomChannel has nothing to remove; later calls first strip the share
     * channels added earlier.
     */
    private boolean mIsFirstInitCustom = true; // 是否是第一次初始化分享频道（第一次初始化前台播放中的频道不会是分享频道)
    /**
     * Cached share channel count, -1 meaning not yet counted. getCustomChannelCount recounts
     * whenever it is 0 or less.
     */
    private int mCustomChannelCount = -1;//分享频道的个数

    /**
     * Loads channels and categories from the local database, up to three attempts. Only a failed
     * database init or an exception leads to another attempt; empty data returns false at once.
     */
    private boolean initLocalChannel() {
        InitStatusHolder.INIT_CHANNEL.start();
        CUSTOM_TYPE.mIsShow = true;//是否显示自定义
        LogUtil.i(TAG, "plugin-->initLocalChannel-->");
        int count = 0;
        boolean init = false;
        // Each attempt closes mLiveDBHelper in finally, even on success.
        do {
            try {
                init = mLiveDBHelper.init();
                LogUtil.i(TAG, "plugin-->mLiveDBHelper.init()-->" + init);
                if (init) {
                    InitStatusHolder.INIT_CHANNEL.progress("初始化DB完成,准备加载数据");
                    ArrayList<LiveChannel> localChannels = mLiveDBHelper.getLocalChannels();
                    LogUtil.i(TAG, "plugin-->localChannels == null-->" + (null == localChannels));
                    // Every loaded channel is kept. Those passing the area check get ALL_TYPE
                    // placed first in their types, unless marked mNotInAll; the rest are recorded
                    // in mHideChannels.
                    if (localChannels != null && localChannels.size() > 0) {
                        // 根据条件筛选频道
                        for (LiveChannel live : localChannels) {
                            if (checkChannelArea(live)) {
                                ArrayList<ChannelType> tempTypes = new ArrayList<>();
                                tempTypes.addAll(live.mTypes);
                                live.mTypes.clear();
                                if (!live.mNotInAll) {
                                    live.mTypes.add(ALL_TYPE);
                                }
                                live.mTypes.addAll(tempTypes);
                            } else {
                                // Channels outside the area still go into mAllChannels.
                                // isShowChannel filters them out of the category lists.
                                mHideChannels.add(live);
                            }
                        }
                        // Without any category rows, the load counts as empty and returns false.
                        ArrayList<ChannelType> localTypes = mLiveDBHelper.getChannelTypes();
                        LogUtil.i(TAG, "plugin-->localTypes-->" + localTypes);
                        if (localTypes != null && localTypes.size() > 0) {
                            initRecode(localChannels);
                            // mAllChannels and mAllTypes are filled only here, after favourites
                            // are restored from the record store.
                            mAllChannels.addAll(localChannels);
                            if (mDTVHelper != null) {
                                mAllTypes.add(DTV_TYPE);
                            }
                            // Built-in categories come first (favourites, hot, all, provincial),
                            // then database categories, then the custom category when enabled.
                            // Types hidden by ChannelParser are skipped.
                            ArrayList<ChannelType> tempTypes = new ArrayList<>();
                            addIfNotHide(FAV_TYPE, tempTypes);
                            addIfNotHide(HOT_TYPE, tempTypes);
                            addIfNotHide(ALL_TYPE, tempTypes);
                            addIfNotHide(CITY_TYPE, tempTypes);
                            //加上本地的。
                            tempTypes.addAll(localTypes);
                            // 自定义频道
                            if (AppConfig.customChannelEnabled) {
                                addIfNotHide(CUSTOM_TYPE, tempTypes);
                            }
                            // 按类别排序后的分类列表
                            ArrayList<Integer> typesID = ChannelParser.getTypeOrder();
                            // With a server type order, known types are placed in that order and
                            // the rest keep their order at the end. For example, order [-104, 5]
                            // over [FAV, ALL, type 5, type 7] gives [ALL, type 5, FAV, type 7].
                            if (null != typesID && typesID.size() > 0) {
                                //添加分享频道
                                if (ComponentContext.isCM) {
                                    // The CM build also offers the add-share entry, and puts
                                    // custom before add-share at the very front of the order.
                                    addIfNotHide(ADD_SHARE_TYPE, tempTypes);
                                    typesID.add(0, TYPE_ADD_SHARE_ID);
                                    typesID.add(0, TYPE_CUSTOM_ID);
                                }
                                ArrayList<ChannelType> disType = new ArrayList<>();
                                HashMap<Integer, ChannelType> typeMap = new HashMap<>();
                                // A type whose id is not in the order list is kept in disType
                                // instead of being dropped.
                                for (int i = 0; i < tempTypes.size(); i++) {
                                    ChannelType type = tempTypes.get(i);
                                    if (typesID.contains(type.id)) {
                                        typeMap.put(type.id, type);
                                    } else {
                                        disType.add(type);
                                    }
                                }
                                for (int i = 0; i < typesID.size(); i++) {
                                    ChannelType type = typeMap.get(typesID.get(i));
                                    if (type != null) {
                                        mAllTypes.add(type);
                                    }
                                }
                                //没有配置的分类放到后面
                                mAllTypes.addAll(disType);
                            } else {
                                // Without a type order, the built-in order above is used as it is.
                                mAllTypes.addAll(tempTypes);
                            }
                            // Fetches the hot list with a blocking request on the same thread as
                            // the database load.
                            getHotVidFromNet();
                            InitStatusHolder.INIT_CHANNEL.success();
                            LogUtil.i(TAG, "plugin-->initLocalChannel-->true");
                            return true;
                        }
                    }
                    // Reached when the database opened but returned no channels or no categories.
                    InitStatusHolder.INIT_CHANNEL.fail("数据为空");
                    return false;
                } else {
                    InitStatusHolder.INIT_CHANNEL.fail("初始化DB失败");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The helper is closed after each attempt; the next attempt's init re-opens it.
                mLiveDBHelper.close();
            }
            count++;
        } while (count < 3);
        return false;
    }

    private void addIfNotHide(ChannelType type, ArrayList<ChannelType> channelTypes) {
        if (type != null && channelTypes != null && !ChannelParser.isTypeHidden(type.id))
            channelTypes.add(type);
    }

    // 读取本地指定分区的节目单信息
    private HashMap<String, HashMap<String, ArrayList<EpgProgram>>> readLocalEpgFile(
            String fileName) {
        // Reads a saved channel → day → programs map and trims days more than seven days old. A
        // read failure returns null.
        HashMap<String, HashMap<String, ArrayList<EpgProgram>>> epgMap = null;
        try {
            epgMap = (HashMap<String, HashMap<String, ArrayList<EpgProgram>>>) LiveUtil
                    .readObjectFromFile(fileName);
        } catch (Exception e) {

        }

        // 清除一周前的数据
        if (null != epgMap) {
            try {
                // Today's key is turned back into a date, giving midnight of today in the format's
                // zone to measure against.
                long currentTime = DAY_FORMAT.parse(DAY_FORMAT.format(new Date(TimeUtil.getCurrentTime(mContext))))
                        .getTime();
                Set<String> channelKey = epgMap.keySet();
                for (String key : channelKey) {
                    HashMap<String, ArrayList<EpgProgram>> epgList = epgMap.get(key);
                    if (null == epgList) {
                        continue;
                    }
                    Set<String> dateKey = epgList.keySet();

                    // Old keys are collected first and removed after the scan, so the key set is
                    // not changed while it is being iterated.
                    ArrayList<String> toRemoveList = new ArrayList<>();
                    for (String date : dateKey) {
                        long nodeTime = DAY_FORMAT.parse(date).getTime();
                        // 604800000 ms is seven days. A day exactly seven days back is kept and
                        // one eight days back is removed.
                        if ((currentTime - nodeTime) > 604800000L) {//保存时间为7天
                            toRemoveList.add(date);
                        }
                    }
                    if (!toRemoveList.isEmpty()) {
                        for (String date : toRemoveList) {
                            if (epgList.containsKey(date)) {
                                epgList.remove(date);
                            }
                        }
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return epgMap;
    }

    /**
     * Copies the favourite flag from the record store onto matching channels. A vid listed twice
     * in the records keeps its last flag.
     */
    private void initRecode(ArrayList<LiveChannel> channels) {
        HashMap<String, Boolean> favorites = new HashMap<String, Boolean>();
        Cursor cursor = mRecodeHelper.queryAll();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String vid = cursor.getString(cursor.getColumnIndex("vid"));
                int isFav = cursor.getInt(cursor.getColumnIndex("favorite"));
                favorites.put(vid, (isFav == 1));
            }
            cursor.close();
        }

        // Each match is removed from the map, and the loop stops once every record has been
        // applied.
        for (int i = 0, size = channels.size(); i < size; i++) {
            LiveChannel channel = channels.get(i);
            LogUtil.i("Zack", channel.name + "  /  " + Arrays.toString(channel.sources));
            if (favorites.containsKey(channel.vid)) {
                channel.mIsFavorite = favorites.remove(channel.vid);
            }
            if (favorites.isEmpty()) {
                break;
            }
        }
    }

    /**
     * Replaces the PC-pushed categories and channels with those in the JSON from SoManagerUtil. It
     * returns false for missing JSON or a "tvnum" of 0, and true once replacement has begun.
     */
    private boolean initPcCustom() {
        String jsonStr = SoManagerUtil.getLivePcCustom();
        LogUtil.i(TAG, "wifi-->pccustom=" + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        try {
            JSONObject pcObj = new JSONObject(jsonStr);
            int tvNum = 0;
            if (pcObj != null) {
                tvNum = pcObj.optInt("tvnum", 0);
            }
            // A zero or missing "tvnum" leaves the old PC channels in place.
            if (tvNum == 0) {
                return false;
            }
            //如果当前在播放pc分类的节目，把分类切为全部
            if (mChannel != null && mChannel.mIsPc) {
                // If a PC channel is playing, play moves to the first channel of ALL_TYPE first.
                // That list leaves out PC channels, which are marked mNotInAll.
                setChannelToFirst(ALL_TYPE);
                changeChannel(mChannel);
            }

            // Old PC types and channels are removed before parsing. A parse failure later leaves
            // them removed, yet the method still returns true.
            Iterator<ChannelType> iterator = mAllTypes.iterator();
            if (null != iterator) {
                while (iterator.hasNext()) {
                    ChannelType type = iterator.next();
                    if (type.mIsPc) {
                        iterator.remove();
                    }
                }
            }

            Iterator<LiveChannel> channelIterator = mAllChannels.iterator();

            if (null != channelIterator) {
                while (channelIterator.hasNext()) {
                    LiveChannel live = channelIterator.next();
                    if (live.mIsPc) {
                        channelIterator.remove();
                    }
                }
            }

            // Each type needs "id" and "name". A type named "默认分类" is shown as "WIFI传源", and an
            // empty short name copies the name.
            JSONArray pctypes = pcObj.getJSONArray("type");
            ArrayList<ChannelType> pcTypes = new ArrayList<>();
            Map<String, ChannelType> pcTypeMap = new ArrayMap<>();
            int size = pctypes.length();
            for (int i = 0; i < size; i++) {
                JSONObject typeObj = pctypes.getJSONObject(i);
                String id = typeObj.getString("id");//分类id
                String name = typeObj.getString("name");//调用pc传过来的
                String shortName = typeObj.optString("short_name");//短名称
                if ("默认分类".equals(name)) {//修改pc默认分类为WIFI传源
                    name = "WIFI传源";
                }
                if (TextUtils.isEmpty(shortName)) {//如果短名字为空，则和名称一样
                    shortName = name;
                }
                LogUtil.i(TAG, "wifi-->id = " + id + ",name = " + name);
                int typeId;
                // A non-numeric id gets type id -1. The string id is still the map key that
                // channels use.
                try {
                    typeId = Integer.parseInt(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    typeId = -1;
                }
                LogUtil.i(TAG, "wifi-->liveId = " + typeId);
                ChannelType chType = new ChannelType("频道", typeId, name, shortName);
                chType.mIsPc = true;//pc channel
                pcTypes.add(chType);
                pcTypeMap.put(id, chType);
            }

            // Each channel needs "id" and "name"; "urllist" is split on '#' into sources and
            // "itemid" on ',' into type ids.
            JSONArray channels = pcObj.getJSONArray("live");
            ArrayList<LiveChannel> arrayList = new ArrayList<>();
            size = channels.length();
            for (int i = 0; i < size; i++) {
                JSONObject channel = channels.getJSONObject(i);
                String vid = channel.getString("id");//频道id
                String num = channel.optString("num");
                String name = channel.getString("name");//名字
                String urllist = channel.optString("urllist");//多源
                String typeIds = channel.optString("itemid");//本频道属于哪些分类
                String shows = channel.optString("show");
                boolean collection = channel.has("collection") ? channel.optBoolean("collection") : false;
                LogUtil.i(TAG, "wifi-->show =" + shows + ",num = " + num + ",name = " + name + ",urllist = " + urllist + ",itemid = " + typeIds + ",vid = " + vid);
                if (urllist != null && typeIds != null) {
                    String[] tSubType = typeIds.split(","); // 频道所属分类
                    LiveChannel live = new LiveChannel();
                    live.vid = vid;
                    live.mGName = "频道";
                    try {
                        live.mNum = NumberParser.parseInt(num);
                    } catch (Exception e) {
                        e.printStackTrace();
                        live.mNum = -1;
                    }
                    live.name = name;
                    live.mIsFavorite = collection;
                    // Example: "a#b" gives two sources, a and b.
                    live.sources = urllist.split("#"); // 频道源
                    live.mTypes = new ArrayList<>();
                    live.mShow = shows;
                    live.mIsPc = true;
                    // PC channels stay out of ALL_TYPE and are listed only under their PC
                    // categories.
                    live.mNotInAll = true;
                    LogUtil.i(TAG, "channel.mName = " + name + ",channel.mLiveSources = " + live.sources + ",channel.mTypes = " + live.mTypes + ",channel.show = " + live.mShow);
                    // 获取当前频道分类
                    for (int index = 0, size2 = tSubType.length; index < size2; index++) {
                        // Type ids with no matching PC type are skipped, so a channel can end up
                        // with no types at all.
                        ChannelType pcType = pcTypeMap.get(tSubType[index]);
                        if (pcType != null) {
                            live.mTypes.add(pcType);
                        }
                    }
                    arrayList.add(live);
                }
            }
            // Parsed channels and types are appended only after the whole JSON parsed without an
            // exception.
            mAllChannels.addAll(arrayList);
            mAllTypes.addAll(pcTypes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Tags the channels whose ids appear in the local test config with LOCAL_TYPE. The category is
     * listed only when at least one channel matched; an empty list leaves earlier tags in place.
     */
    private void initLocalTest() {
        String jsonStr = ChannelParser.getLocalTestConfig();
        LogUtil.i(TAG, "init local test= " + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(jsonStr);
            ArrayList<String> vids = new ArrayList<>();
            JSONArray dataArray = object.getJSONArray("data");
            for (int i = 0, size = dataArray.length(); i < size; i++) {
                JSONObject app = dataArray.getJSONObject(i);
                String vid = app.getString("id");
                vids.add(vid);
                LogUtil.i(TAG, "local-->test vid = " + vid);
            }

            //如果没有配置频道的话不显示本地。
            boolean isSet = false;
            // Earlier LOCAL_TYPE entries are removed from the type list and from every channel
            // before re-tagging.
            if (vids != null && vids.size() > 0) {
                //先删除本地频道分类
                Iterator<ChannelType> iterator = mAllTypes.iterator();
                if (null != iterator) {
                    while (iterator.hasNext()) {
                        ChannelType type = iterator.next();
                        if (type == LOCAL_TYPE) {
                            iterator.remove();
                        }
                    }
                }
                // 再删除频道上的本地分类
                Iterator<LiveChannel> iterator1 = mAllChannels.iterator();
                if (null != iterator1) {
                    while (iterator1.hasNext()) {
                        LiveChannel channel = iterator1.next();
                        if (channel.mTypes != null && channel.mTypes.contains(LOCAL_TYPE)) {
                            channel.mTypes.remove(LOCAL_TYPE);
                        }
                    }
                }

                // Matched by vid against the config's "id" values. Channels with a null type list
                // are not tagged.
                Iterator<LiveChannel> iterator2 = mAllChannels.iterator();
                if (null != iterator2) {
                    while (iterator2.hasNext()) {
                        LiveChannel channel = iterator2.next();
                        if (vids.contains(channel.vid)) {
                            if (null != channel.mTypes) {
                                LogUtil.i(TAG, "local-->test vid = " + channel.vid + " name = " + channel.name);
                                channel.mTypes.add(LOCAL_TYPE);
                                isSet = true;
                            }
                        }
                    }
                }
            }
            if (isSet) {
                mAllTypes.add(LOCAL_TYPE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 本机分享的频道信息
     */
    private boolean initCustomChannel() {
        //不显示自定义直接过滤掉
        if (!AppConfig.customChannelEnabled) {
            // With custom channels disabled, the count is 0 and nothing is loaded.
            mCustomChannelCount = 0;
            return false;
        }
        // Later calls remove every channel that carries CUSTOM_TYPE before re-reading the config,
        // so repeated calls do not duplicate share channels.
        if (mIsFirstInitCustom == false) {
            Iterator<LiveChannel> iterator = mAllChannels.iterator();
            List<LiveChannel> temp = new ArrayList<>();
            if (null != iterator) {
                while (iterator.hasNext()) {
                    LiveChannel live = iterator.next();
                    if (live.mTypes.contains(CUSTOM_TYPE)) {
                        live.mTypes.remove(CUSTOM_TYPE);
                        temp.add(live);
                    }
                }
            }
            mAllChannels.removeAll(temp);
        }
        mIsFirstInitCustom = false;
        // An empty config leaves no share channels and a count of 0.
        String shareChannelJsStr = ChannelParser.getShareChannelConfig();
        LogUtil.i(TAG, "custom share =" + shareChannelJsStr);
        LogUtil.i("sean", "custom share =" + shareChannelJsStr);
        if (TextUtils.isEmpty(shareChannelJsStr)) {
            mCustomChannelCount = 0;
            return false;
        }
        try {
            JSONObject shareObj = new JSONObject(shareChannelJsStr);
            JSONArray channels = shareObj.getJSONArray("live");//获取频道信息
            ArrayList<LiveChannel> arrayList = new ArrayList<>();
            for (int i = 0, size = channels.length(); i < size; i++) {
                JSONObject channel = channels.getJSONObject(i);
                String vid = channel.getString("id");
                String num = channel.optString("num");
                String name = channel.getString("name");    //返回频道名，例如CCTV-2
                String urllist = channel.optString("urllist");      //返回播放地址，播放地址可以有多组
                String shows = channel.optString("show");
                // Unlike the PC loader, a present but non-boolean "collection" here throws, which
                // the catch below turns into skipping the rest of the list.
                boolean collection = channel.has("collection") ? channel.getBoolean("collection") : false;
                LogUtil.i(TAG, "share-->show =" + shows + ",num = " + num + ",name = " + name + ",urllist = " + urllist + ",vid = " + vid);
                if (urllist != null) {
                    LiveChannel live = new LiveChannel();
                    live.vid = vid;
                    live.mGName = "频道";
                    live.mIsFavorite = collection;
                    try {
                        live.mNum = NumberParser.parseInt(num);
                    } catch (Exception e) {
                        e.printStackTrace();
                        live.mNum = -1;
                    }
                    // Share channel numbers are shifted by 8000. For example, "3" becomes 8003,
                    // and if parseInt throws the number is -1 + 8000 = 7999.
                    live.mNum += 8000; // 自定义频道 序号为8000+
                    live.name = name;
                    live.sources = urllist.split("#"); // 频道源
                    live.mTypes = new ArrayList<>();
                    live.mShow = shows;
                    live.mIsShare = true; //分享频道
                    // Share channels stay out of ALL_TYPE and are listed only under CUSTOM_TYPE.
                    live.mNotInAll = true;
                    LogUtil.i(TAG, "channel.mName = " + name + ",channel.mLiveSources = " + live.sources + ",channel.mTypes = " + live.mTypes + ",channel.show = " + live.mShow);
                    // 添加频道分类
                    live.mTypes.add(CUSTOM_TYPE); // 频道类型
                    arrayList.add(live);
                }
            }
            mAllChannels.addAll(arrayList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recounts the share channels after loading and caches the count.
        getCustomChannelCount(true);
        return true;
    }

    /**
     * Removes every channel and category whose group is "网络".
     */
    private void clearNetChannel() {
        if (null != mAllChannels) {
            ArrayList<LiveChannel> list = new ArrayList<LiveChannel>();
            for (LiveChannel live : mAllChannels) {
                if (live.mGName.equals("网络")) {
                    list.add(live);
                }
            }
            mAllChannels.removeAll(list);
        }
        if (null != mAllTypes) {
            ArrayList<ChannelType> list = new ArrayList<ChannelType>();
            for (ChannelType type : mAllTypes) {
                if (type.group.equals("网络")) {
                    list.add(type);
                }
            }
            mAllTypes.removeAll(list);
        }
    }

    /**
     * 根据数字返回频道或vid返回频道
     */
    public LiveChannel getChannelByVidOrNum(Object vidOrNum) {
        // Looks up within group "频道" only.
        return getChannelByVidOrNum(vidOrNum, "频道");
    }

    /**
     * An Integer matches mNum and a String matches vid. Any other type always returns null.
     * mGName must also equal gName, and the first match wins.
     */
    public LiveChannel getChannelByVidOrNum(Object vidOrNum, String gName) {
        // Linear scan of mAllChannels.
        int i = 0, size = mAllChannels.size();
        for (ArrayList<LiveChannel> list = mAllChannels; i < size; i++) {
            LiveChannel live = list.get(i);
            if (vidOrNum instanceof Integer) {
                if (((Integer) vidOrNum).intValue() == live.mNum && gName.equals(live.mGName))
                    return live;
            } else if (vidOrNum instanceof String) {
                if (((String) vidOrNum).equals(live.vid) && gName.equals(live.mGName))
                    return live;
            }
        }
        return null;
    }

    /**
     * Replaces the hot vid list with the "list" array from the "/top" endpoint, in server order.
     * The request blocks the calling thread.
     */
    private void getHotVidFromNet() {
        String url = ApiConfig.getInstance().getBaseUrl() + "/top";
        // An empty response keeps the previous list.
        String msg = HttpRequester.getInstance(mContext).doGet(url);
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            JSONObject topObject = new JSONObject(msg);
            JSONArray listArray = topObject.getJSONArray("list");

            // The list is cleared only after "list" parsed. A failure partway through keeps the
            // vids read so far.
            mHotChannelVid.clear();
            for (int i = 0, size = listArray.length(); i < size; i++) {
                JSONObject topObj = listArray.getJSONObject(i);
                String vid = topObj.getString("vid");
                mHotChannelVid.add(vid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void stopVJP2P() {
        if (mVJPlayer != null) {
            mVJPlayer.stopAndRelease();
            mVJPlayer = null;
        }
    }
    /**
     * Each new play gets one plain retry before sources are marked as failed.
     */
    private boolean isRetry = true;//控制是否重试，默认重试一次


    /**
     * Despite its name, isReverseUpDown true means up/down change channel at once; false opens the
     * wheel EPG panel for 2.5 s with the key.
     */
    private void changeChannelUpOrDown(int keyCode) {
        LiveController.getInstance().onChannelSwitch();
        MobclickAgent.onEvent(mContext, "30param_live_count", "上下键换台");
        // Down goes to the previous channel of the list and up to the next, because leftOrRight
        // true means a step of -1.
        if (isReverseUpDown) {
            boolean leftOrRight = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            mReserveChangeTime = SystemClock.elapsedRealtime();
            changeChannel(leftOrRight);
        } else {
            mWheelEpgKeyCode = keyCode;
            show("wheelEpgController", 2500);
        }
    }

    /**
     * Writes test log lines to logcat and to the test log file.
     */
    private void printTestLog(String log) {
        if (log != null) {
            LogUtil.i("robin", log);
            TestLogHelper.getInstance(mContext).write(log);
        }
    }


    /**
     * Returns the channel's index in the category list, -1 if it is absent, and 0 for null
     * arguments or no list.
     */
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

    /**
     * Marks the change as KEYCODE_CHANNEL_UP and plays after CHANGE_CHANNEL_DELAY. A later failure
     * on every source then moves to the previous channel.
     */
    private void changeChannel(LiveChannel channel) {
        mLastChangeKey = KeyEvent.KEYCODE_CHANNEL_UP;
        changeChannel(channel, true);
    }

    /**
     * Steps one channel through the current category, wrapping at the ends and skipping hidden
     * channels. Nothing happens if mChannel is not in that list.
     */
    public void changeChannel(boolean leftOrRight) {
        if (mChannel != null) {
            ArrayList<LiveChannel> arr = getChannelsByType(mType);
            if (arr != null && arr.size() > 0 && arr.contains(mChannel)) {
                final int count = arr.size();
                int index = arr.indexOf(mChannel);
                // true steps backward and false forward. For example, in a list of 5 at index 0, a
                // backward step gives (0 - 1 + 5) % 5 = 4.
                int step = leftOrRight ? -1 : 1;

                // In test mode, stepping forward past the last channel ends the test run and plays
                // nothing.
                if (step > 0 && index == count - 1 && ENABLE_AUTO_TEST_SOURCE) {
                    ENABLE_AUTO_TEST_SOURCE = false;
                    printTestLog("-----------自动测试结束--总共" + count + "个频道--系统时间:" + new Date(TimeUtil.getCurrentTime(mContext)).toLocaleString() + "-------model:" + Build.MODEL + "------------\n\n\n");
                    return;
                }

                index = (index + step + count) % count;
                LiveChannel channel = null;

                LogUtil.i(TAG, "isHide-->newIndex = " + index +",size= "+count);
                // Hidden channels are skipped for at most count tries. If every channel is hidden,
                // the last one examined is played anyway.
                for (int n = 0; n < count; n++) {
                    channel = arr.get(index);
                    LogUtil.i(TAG, "channel = " + channel);
                    if (channel.hidden) {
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

    /**
     * Switches playback to the channel: reports the previous play, resets the retry state and
     * overlays, starts EPG loading and picks the source, then posts PARSE_LIVE_URL. DTV channels
     * go to DtvHelper instead.
     */
    public void changeChannel(LiveChannel channel, boolean withDelay) {
        try {

            // The previous channel's play time (now minus start minus pauses) is reported once,
            // and mStartTime is zeroed so it is not reported twice.
            if (mLastChannel != null && mStartTime > 0) {
                LogUtil.i(TAG, "big--pause-->" + mPauseTime);
                long runtime = System.currentTimeMillis() - mStartTime - mPauseTime;
                playAnalytic(mLastChannel, runtime);
                mStartTime = 0;
            }

            mLastChannel = channel;

            if (channel != null) {
                // The analytics category label: the type name, replaced for user-defined "网络"
                // channels, favourites and the custom category.
                String ukey = mType.name;
                if ("网络".equals(channel.mGName)) {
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

        // Per-channel counters and flags start fresh, and auto next channel is armed until the
        // first successful prepare.
        mPlaySuccessCount = 0;
        mChangeCount = mBuffChangeCount = 0;

        mIsEnableAutoNextChannel = true;
        mCurrentLiveEpg = null;
        isShowAds = false;
        mIsPreparedShowAd = false;
        mIsRepeatShow = true;
        hideBanAndNotice();
        // Pending popups are cancelled until the new stream prepares.
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, false));
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_REPEAT_POPUPAD, false));

        try {
            if (channel != null) {
                // The decoder goes back to the user's chosen type, undoing any change made by
                // retryPlay or a soft: address.
                resetPlayerDecoder();

                // The EPG bar ad address is looked up by vid and bound to the player below.
                String epgADUrl = SoManagerUtil.channelBarLogo(channel.vid);
                LogUtil.i(TAG, "requestEpgInfo --- getCurrentEpg");

                // One time value is used for the current channel and both neighbours, so they are
                // all looked up for the same day.
                final long now = TimeUtil.getCurrentTime(mContext);
                final String day = DAY_FORMAT.format(new Date(now));


                LogUtil.i(TAG, "requestEpgInfo --mName = " + channel.name);

                getEpgInfo(channel, day, now);

                // 在子线程中请求前后两个频道的节目单
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // EPG for the channels just before and after in the current category is
                        // fetched outside the handler, wrapping at the ends, so the bar is ready
                        // when stepping.
                        ArrayList<LiveChannel> arr = getChannelsByType(mType);
                        if (arr != null && arr.size() > 0 && arr.contains(channel)) {
                            final int count = arr.size();
                            int index = arr.indexOf(channel);
                            int prevIndex = (index - 1 + count) % count;
                            int nextIndex = (index + 1 + count) % count;

                            LiveChannel lastChannel = arr.get(prevIndex);
                            LiveChannel nextChannel = arr.get(nextIndex);

                            LogUtil.i(TAG, "requestEpgInfo --mName = " + lastChannel.name);
                            LogUtil.i(TAG, "requestEpgInfo --mName = " + nextChannel.name);

                            getEpgInfo(lastChannel, day, now);
                            getEpgInfo(nextChannel, day, now);
                        }
                    }
                });

                LogUtil.i(TAG, "epgADUrl = " + epgADUrl);

                // Binds the controller to the player and mHandler, then loads the EPG bar ad for
                // this channel.
                LiveController.getInstance().bind(mContext, getVideoPlayer(), epgADUrl, mHandler).loadEpgAD();

                // In wheel mode the EPG bar shows 2.6 s later; in direct up/down mode it shows at
                // once.
                if (!isReverseUpDown) {
                    LogUtil.i(TAG, "isReverseUpDown = " + isReverseUpDown);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(SHOW_EPG_WINDOW, 0, 0), 2600);
                } else {
                    LogUtil.i(TAG, "isReverseUpDown = " + isReverseUpDown);
                    mHandler.sendMessage(mHandler.obtainMessage(SHOW_EPG_WINDOW, 0, 0));
                }

                mAdsData = null;

                LogUtil.i(TAG, "changeChannle channel=" + channel);

                LiveController.getInstance().onChannelSwitch();
                if (!ComponentContext.isCM) {
                    LiveController.getInstance().resetAds();
                }

                // The previous channel decides the DTV transition. mChannel must already be set
                // here.
                LiveChannel preChannel = this.mChannel;

                // From this point the mode is live and mChannel is the new channel, so later timer
                // ticks and parse results for the old channel are discarded.
                mPlayerFlag = 0;
                mChannel = channel;
                callVstLivePlayerHideImg400();

                mShiftPosition = 0;
                isBuffering = false;

                // Catch-up and time-shift state and their panels are cleared before the new live
                // play.
                clearHuibo();
                clearTimeShift();

                mHandler.sendEmptyMessage(HIDE_TIME);

                mHandler.sendEmptyMessage(HIDE_NUMKEY);
                LogUtil.i(TAG, "showPopupAd-HIDE_EPG_WINDOW");
                mHandler.sendEmptyMessage(HIDE_EPG_WINDOW);

                // DTV to DTV switches inside DtvHelper, DTV to IP stops DTV and goes on below, and
                // IP to DTV starts DTV. In both DTV cases loading shows for 2.5 s and the URL path
                // is skipped.
                if (preChannel.isDtv) {
                    Log.d(TAG, "casey-preChannel.isDtv=" + mChannel.isDtv);
                    if (mChannel.isDtv) {
                        getVideoPlayer().stop();
                        mDTVHelper.switchChannel(mChannel);
                        mHandler.sendEmptyMessage(SHOW_LOADING);
                        LogUtil.i(TAG, "isDtv-->HIDE_LOADING");
                        mHandler.sendEmptyMessageDelayed(HIDE_LOADING, 2500);
                        return;
                    }
                    mDTVHelper.stopPlay();
                } else if (mChannel.isDtv) {
                    getVideoPlayer().stop();
                    mDTVHelper.playChannel(mChannel);
                    mHandler.sendEmptyMessage(SHOW_LOADING);
                    LogUtil.i(TAG, "isDtv-->HIDE_LOADING");
                    mHandler.sendEmptyMessageDelayed(HIDE_LOADING, 2500);
                    return;
                }

                // Retry and invalid-source bookkeeping start fresh for the new channel.
                mAutoChangeSourceTime = MIN_AUTO_CHANGE_SOURCE_TIME;//重新启动播放轮询
                isRetry = true;
                mP2pRetryCount = mP2pRetryDefaultCount;
                LiveController.getInstance().resetRetry();
                mInvalidLiveSources.clear();
                mInvalidTsSources.clear();

                String url = null;

                // A pushed address takes priority over the channel's sources and is used once.
                if (mPushUrl != null) {
                    url = mPushUrl;
                    mPushUrl = null;
                } else {
                    int count = channel.sources == null ? 0 : channel.sources.length;
                    if (count > 0) {

                        // An out-of-range saved index, for example 5 with 3 sources, falls back to
                        // 0.
                        if(channel.sourceIndex >= count || channel.sourceIndex < 0) {
                            channel.sourceIndex = 0;
                        }

                        url = channel.sources[channel.sourceIndex];

                        // Source choice: a saved url for this vid wins. Otherwise the first source
                        // containing the saved quality is used, and failing that the current
                        // index.
                        String saveUrl = PreferenceUtil.getString(channel.vid, "");
                        String defQua = PreferenceUtil.getString("last_live_quality", "");

                        if (!TextUtils.isEmpty(saveUrl)) {
                            boolean isNeedChange = true;
                            int temp = 0;
                            url = null;

                            for (int i = 0; i < count; i++) {
                                String source = channel.sources[i];
                                if (TextUtils.equals(source, saveUrl)) {
                                    isNeedChange = false;
                                    channel.sourceIndex = i;
                                    url = source;
                                    break;
                                }

                                // Example: sources ["a$HD", "b$SD"] with a saved url matching
                                // neither and quality "SD" pick index 1. If the saved url equals
                                // "a$HD", index 0 wins at once.
                                if (source.contains(defQua) && TextUtils.isEmpty(url)) {
                                    temp = i;
                                    url = source;
                                }
                            }

                            if (isNeedChange && url != null) {
                                channel.sourceIndex = temp;
                            }
                            // With a saved url but no match and no quality hit, the source at the
                            // current index is used.
                            if (url == null) url = channel.sources[channel.sourceIndex];

                        } else {
                            // With no saved url, a quality hit switches the index. Otherwise the
                            // source at the current index picked above is kept.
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

                        // playUrl is read later by MSG_PLAY_ANALYTIC when it reports the play.
                        channel.playUrl = url;
                    }
                }

                LogUtil.i(TAG, "url = " + url + ",index = " + channel.sourceIndex);

                // getDecodeUrl strips a "soft:" prefix in auto mode. Both branches call the same
                // conversion.
                if (isChangeDecode) {
                    url = getDecodeUrl(url, true);
                } else {
                    url = getDecodeUrl(url);
                }

                int delay = 0;

                if (withDelay) {
                    delay = CHANGE_CHANNEL_DELAY;
                } else {
                    delay = 0;
                }

                PlayEvent.PLAY_CHANNEL.logMessage(" channel -> " + channel.name + " , source :" + channel.sourceIndex + " ,url : " + url);

                // The parse starts after the delay, and no earlier ANALY_PROGRAM_MSG is left
                // pending.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PARSE_LIVE_URL, url), delay);
                mHandler.removeMessages(ANALY_PROGRAM_MSG);
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // isChangeDecode is cleared after every attempt, even a failed one.
            isChangeDecode = false;
        }
    }

    /**
     * Enters time shift on the channel's current time-shift source at lastLocation ms behind now.
     * Every pending mHandler message is dropped first, including popup, guide and pause-count
     * messages.
     */
    @Override
    public void changeTsPlay(int lastLocation) {
        PopupAdManager.getInstance(mContext).dismissPopup();
        if (mChannel != null && mChannel.tsSources != null && mChannel.tsSources.length > 0) {
            mPlayerFlag = 2;
            mHandler.removeCallbacksAndMessages(null);

            mHandler.sendEmptyMessage(HIDE_NUMKEY);

            LogUtil.i(TAG, "showPopupAd--HIDE_EPG_WINDOW");
            mHandler.sendEmptyMessage(HIDE_EPG_WINDOW);
            mHandler.sendEmptyMessage(HIDE_TIME);

            mAutoChangeSourceTime = MIN_AUTO_CHANGE_SOURCE_TIME;
            isRetry = true;
            LiveController.getInstance().resetRetry();

            // tsIndex is used as it is, so it must already be within tsSources.
            String url = mChannel.tsSources[mChannel.tsIndex];
            LogUtil.i(TAG, "ts-->tsValue = " + lastLocation + ",url = " + url);
            mHandler.sendMessage(mHandler.obtainMessage(PARSE_TS_URL, lastLocation, 0, url));
        }
    }

    private String getDecodeUrl(String url) {
        return getDecodeUrl(url, false);
    }

    /**
     * In auto decode mode, a "soft:" prefix is removed and selects decoder value 101. For example,
     * "soft:X" becomes "X". Other modes keep the prefix.
     */
    private String getDecodeUrl(String url, boolean isChangeDecodeMethod) {

        if (mDecodeType == DECODE_AUTO) {
            if (url.startsWith("soft:")) {
                url = url.substring(5);
                mPlayerDecoder = 101;
            }
        }

        return url;
    }


    /**
     * Drops catch-up info and closes the seek panel if it is open. Errors are only logged.
     */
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

    /**
     * Clears time-shift state and closes its panel if it is open.
     */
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

    /**
     * Replays the current source once. In auto mode, non-soft sources switch between the hardware
     * decoder and value 101. For example, a hardware attempt retries with 101.
     */
    private void retryPlay() {
        isRetry = false;
        if (mPlayerFlag == 0) {
            String url = mChannel.sources[mChannel.sourceIndex];
            if (!TextUtils.isEmpty(url) && !url.startsWith("soft:") && mDecodeType == DECODE_AUTO) {
                if (DECODE_HARD == mPlayerDecoder) {
                    mPlayerDecoder = 101;
                } else {
                    mPlayerDecoder = DECODE_HARD;
                }
            }
            url = getDecodeUrl(url);
            mHandler.sendMessage(mHandler.obtainMessage(PARSE_LIVE_URL, url));
        } else if (mPlayerFlag == 2) {
            String url = mChannel.tsSources[mChannel.tsIndex];
            mHandler.sendMessage(mHandler.obtainMessage(PARSE_TS_URL, getShiftPosition(), 0, url));
        }
        // Posted 6 s ahead. Its handler only logs, and onPrepared removes it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(AUTO_CHANGE_SOURCE), 6000);
    }

    /**
     * Called after player errors and failed parses. Live and time shift retry once, then mark the
     * failed source and try the next unmarked one. DTV channels are left alone.
     */
    private void handleLivePlayerError() {
        if (mChannel != null && !mChannel.isDtv) {
            if (mPlayerFlag == 0) {
                //直播状态先重试再换源
                LogUtil.i(TAG, "handleLivePlayerError isRetry = " + isRetry + " enable go nextChannel = " + mIsEnableAutoNextChannel);
                // The first failure only retries, and retryPlay clears isRetry. Changes of source
                // or channel set it again.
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

                    // Failed indexes are collected so the search below skips them. onPrepared
                    // removes an index once that source plays.
                    Integer index = mChannel.sourceIndex;
                    if (!mInvalidLiveSources.contains(index)) {
                        mInvalidLiveSources.add(index);
                    }
                    int count = mChannel.sources.length;


                    // Example with 3 sources: 0 fails, then {0} gives next 1; 1 fails, then {0,1}
                    // gives next 2; 2 fails, then all 3 are marked and the channel may change.
                    if (mInvalidLiveSources.size() < count) {

                        int next = (mChannel.sourceIndex + 1) % count;
                        while (mInvalidLiveSources.contains(next) && next != mChannel.sourceIndex) {
                            next = ((++next) % count);
                        }
                        // mIsCancelTimer stops the running timeout and stall timers of the failed
                        // source.
                        mIsCancelTimer = true;
                        changeLiveSource(next, true);

                    } else if (mIsEnableAutoNextChannel) {

                        // Moving on to another channel happens only if no source has played since
                        // the last channel change.
                        noticePlayFail();

                        // KEYCODE_CHANNEL_UP (set by changeChannel(LiveChannel)) moves to the
                        // previous channel, any other key to the next.
                        boolean leftOrRight;
                        if (mLastChangeKey == KeyEvent.KEYCODE_CHANNEL_UP) {
                            leftOrRight = true;
                        } else {
                            leftOrRight = false;
                        }

                        changeChannel(leftOrRight);
                        showLiveToast(mContext, mContext.getString(R.string.live_channel_error));

                        if (ENABLE_AUTO_TEST_SOURCE) {
                            printTestLog("robin111， " + mChannel.name + " " + mChannel.mNum + " " + mChannel.channelId + " " + mChannel.vid + "  播放失败，自动切到下一个频道");
                        }
                    }
                }
            } else if (mPlayerFlag == 2) {

                // Time shift follows the same retry-then-mark rule over tsSources and returns to
                // live once all are marked.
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

    /**
     * Toasts and restarts live on the same channel.
     */
    private void playBackToLive() {
        LogUtil.i(TAG, "mChannel = " + mChannel.name + ",回看无法播放，返回直播");
        showLiveToast(mContext, mContext.getString(com.xw.app.main.R.string.huikan_error));
        changeChannel(mChannel,false);
    }

    /**
     * Hides the regular menu if it exists, then shows the menu variant for this build.
     */
    public void showMenu() {
        if (mMenuController != null) mMenuController.hide();
        showMenuController();
    }

    /**
     * Returns the part after "$" when the url has exactly one "$". For example, "x$HD" gives "HD",
     * while "a$b$c" and urls without "$" give "".
     */
    public String getSourceQuality(String targetUrl) {

        if (TextUtils.isEmpty(targetUrl))
            return "";
        if(targetUrl.contains("$")) {
            String temp[] = targetUrl.split("\\$");
            if (temp.length == 2) {
                return temp[1];
            }
        }
        return "";
    }

    /**
     * Live mode means mPlayerFlag 0; catch-up and time shift are both not live.
     */
    public boolean isLive() {
        return mPlayerFlag == 0;
    }

    /**
     * Relative seek in catch-up only: the step in ms is added to the current position, and
     * HuiboInfo does the seek.
     */
    public boolean seek(int time) {
        if (mPlayerFlag == 1) {
            if (mHuibo != null && getVideoPlayer() != null) {
                return mHuibo.seekTo(getVideoPlayer().getPosition() + time, getVideoPlayer(), mHandler);
            }
        }
        return false;
    }

    /**
     * A panel hidden less than 200 ms after it was shown does not re-enable popups. For example,
     * one hidden after 150 ms leaves mIsShowPopupAd false.
     */
    @Override
    public void hide(String from) {
        LogUtil.i(TAG, "hide-->");
        super.hide(from);
        //控制器显示超过200毫秒后再隐藏时，才恢复弹出广告
        if (System.currentTimeMillis() - mControllerShowTime > 200) {
            mIsShowPopupAd = true;
            LogUtil.i(TAG, "popupmsg -- mIsShowPopupAd = hide---= " + mIsShowPopupAd);
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, true));
            PopupAdManager.getInstance(mContext).refreshFocus();
        }
    }

    /**
     * Showing any panel blocks and cancels popup ads until a later hide.
     */
    @Override
    public void show(String name, int second) {
        super.show(name, second);
        LogUtil.i(TAG, "show-->");
        mControllerShowTime = System.currentTimeMillis();
        mIsShowPopupAd = false;
        LogUtil.i(TAG, "popupmsg -- mIsShowPopupAd = show---= " + mIsShowPopupAd);
        mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, false));
    }

    /**
     * Removes pending copies before sending, so exactly one copy of the code is pending.
     */
    private void removeAndSendMessagesDelayed(int what, long delayMillis) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    private void removeAndSendMessages(int what) {
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessage(what);
    }

    /**
     * Resumes playback. Outside live mode with the seek panel open, the seek panel resumes, so its
     * own state stays in step.
     */
    public void vuiPlay() {
        if (mPlayerFlag != 0) {
            if (isShowing("seekController"))
                (ComponentContext.isCM ? mSeekCMController : mSeekController).resume();
            else
                executePlay();
        } else {
            executePlay();
        }
    }

    /**
     * Outside live mode, pausing goes through the seek panel, which is shown first if needed. In
     * live mode the player is paused directly.
     */
    public void vuiPause() {
        if (mPlayerFlag != 0) {
            if (!isShowing("seekController"))
                show("seekController");
            (ComponentContext.isCM ? mSeekCMController : mSeekController).pause();
        } else {
            executePause();
        }
    }

    /**
     * New launch arguments take effect at once only after the first play has started. Before that,
     * INIT_RESULT's initArgs reads them.
     */
    @Override
    public void setArguments(Bundle extras) {
        super.setArguments(extras);
        mBundle = extras;

        if (isInitPlayer) initArgs();
    }


    /**
     * Saves whether start-up should open the favourites category; the value is read by initArgs.
     * Always returns null.
     */
    @Override
    public String changeStartUp(String startType) {
        PreferenceUtil.putBoolean("enter_live_fav", "进入收藏".equals(startType));
        return null;
    }

    /**
     * While the channel list is open, the EPG bar is hidden, and mLiveMainShowing lets UPDATE_EPG
     * refresh the list.
     */
    @Override
    public void onShow() {
        mLiveMainShowing = true;
        // Any queued HIDE_EPG_WINDOW is dropped first so only one is pending.
        removeAndSendMessages(HIDE_EPG_WINDOW);
        LogUtil.i(TAG, "showPopupAd---HIDE_EPG_WINDOW");
    }

    @Override
    public void onDismiss() {
        mLiveMainShowing = false;
    }

    /**
     * The editor is created once. It is shown only while the anchor is attached to a window, since
     * a popup needs a window token.
     */
    @Override
    public void onEditLiveFav() {
        Log.d("sean", "onEditLiveFav");
        hide("liveMainController");
        if (mEditChannelPop == null)
            mEditChannelPop = new EditChannelPop(mContext, this);
        // A missing anchor or window token skips the popup without a message.
        if (mEditChannelPop != null && mAnchorView != null && mAnchorView.getWindowToken() != null) {
            mEditChannelPop.showAtLocation(mAnchorView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * The editor is created once with a listener that reads the cached count and clears share
     * channels.
     */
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
                    // Clearing goes through clearCustomChannel, and the listener returns false
                    // whatever the outcome.
                    clearCustomChannel();
                    return false;
                }
            });

        }
        if (mEditCustomPop != null && mAnchorView != null && mAnchorView.getWindowToken() != null) {
            mEditCustomPop.showAtLocation(mAnchorView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * If a share channel is playing, play first moves to the first ALL_TYPE channel, then the
     * share list is reloaded from its config.
     */
    public void clearCustomChannel() {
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
        // A positive cached count is reused unless flag forces a recount. A cached 0 or -1 is
        // always recounted.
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

    /**
     * Only closes the channel list.
     */
    @Override
    public void onSearchDtv() {
        hide("liveMainController");
    }

    /**
     * Lists the categories of one root group. The "索引" root gets 26 letter categories A to Z,
     * built from character codes 65 to 90.
     */
    @Override
    public ArrayList<ChannelType> getTypesByRoot(String root) {
        ArrayList<ChannelType> list = new ArrayList<>();
        // Letter categories are built fresh on each call and are not stored in mAllTypes.
        if ("索引".equals(root)) {
            for (int i = 0; i < 26; i++) {
                String ch = "" + (char) (i + 65);
                list.add(new ChannelType("索引", ch, ch));
            }
            return list;
        }
        ArrayList<Integer> hides = null;
        //频道分类需要标出被隐藏的分类
        if ("频道".equals(root)) hides = getHideTypes();

        // For the "频道" root, the hidden flag is re-marked on the shared type objects from the
        // record store, so other holders see the change.
        ArrayList<ChannelType> cache = mAllTypes;
        if (cache != null) {
            int typeSize = cache.size();
            for (int i = 0; i < typeSize; i++) {
                ChannelType type = cache.get(i);
                if (type.group.equals(root)) {
                    type.hidden = false;
                    if (hides != null && hides.contains(type.id)) {
                        type.hidden = true;
                    }
                    // Types filtered by ChannelParser are marked but not returned.
                    if (!ChannelParser.isFiltered(type.id))
                        list.add(type);
                }
            }
        }
        return list;
    }

    /**
     * Returns the type ids whose record row has hide == 1. The cursor is closed after reading.
     */
    public ArrayList<Integer> getHideTypes() {

        ArrayList<Integer> list = new ArrayList<>();
        if (mRecodeHelper != null) {
            Cursor cursor = mRecodeHelper.query();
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

    /**
     * Builds the channel list of one category. Each category kind has its own rule, and the
     * checked flag on the shared channel objects is set for that category as a side effect.
     */
    @Override
    public ArrayList<LiveChannel> getChannelsByType(ChannelType type) {
        ArrayList<LiveChannel> channels = mAllChannels;
        int size = channels.size();
        ArrayList<LiveChannel> lcs = new ArrayList<LiveChannel>();
        // The DTV category returns DtvHelper's own list when a helper exists.
        if (DTV_TYPE.equals(type) && mDTVHelper != null) {
            return mDTVHelper.getChannels();
        }

        // Favourites: every channel flagged favourite, hidden-area channels included.
        if (FAV_TYPE.equals(type)) {
            for (int i = 0; i < size; i++) {
                LiveChannel dc = channels.get(i);
                if (dc.mIsFavorite) {
                    dc.checked = false;
                    lcs.add(dc);
                }
            }
        } else if (HOT_TYPE.equals(type)) {
            // Hot: channels are listed in the order of the server's hot list, not database order,
            // and channels outside the area are skipped.
            ArrayList<String> hotVids = mHotChannelVid;
            if (hotVids != null && !hotVids.isEmpty()) {
                Map<String, LiveChannel> channelMaps = new HashMap<String, LiveChannel>();
                for (int i = 0; i < size; i++) {
                    LiveChannel dc = channels.get(i);
                    if (hotVids.contains(dc.vid)) {
                        dc.checked = false;
                        channelMaps.put(dc.vid, dc);
                    }
                    // The scan stops once every hot vid has been found.
                    if (channelMaps.size() >= hotVids.size())
                        break;
                }
                for (int i = 0; i < hotVids.size(); i++) {
                    String id = hotVids.get(i);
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
            // Province: the user's choice, or the device province. A channel matches when either
            // name contains the other; for example, area "广东" matches "广东省".
            if (TextUtils.isEmpty(userArea)){
                userArea = DeviceInfo.getProvince(mContext);
            }
            // The province used is remembered in mAreaName.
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
                // not hidden or kept out of 全部 (mNotInAll).
                if ("频道".equals(channel.mGName) && !channel.mNotInAll) {
                    if (!channel.hidden) {
                        channel.checked = false;
                        if (isShowChannel(channel))
                            lcs.add(channel);
                    }
                }
            }
        } else {
            // Other categories are matched by a copy with the same group, id, key and extra.
            // Whether a channel matches depends on how ChannelType defines equals.
            ChannelType rtype = new ChannelType(type.group, type.id, type.key, type.extra);
            ArrayList<String> customVids = type.customVids;
            Map<String, LiveChannel> customsMap = new HashMap<String, LiveChannel>();
            rtype.hidden = type.hidden;
            // Letter categories belong to the "频道" group, so their channels and record ids are
            // looked up there.
            if (rtype.group.equals("索引")) rtype.group = "频道";
            ArrayList<String> cids = null;
            if ("频道".equals(rtype.group) && mRecodeHelper != null) {
                cids = mRecodeHelper.getChannelIds(rtype.id);
            }
            for (int i = 0; i < size; i++) {
                LiveChannel dc = channels.get(i);
                // Channels whose vid is in the type's customVids list are set apart to be placed
                // first.
                if (dc.mTypes.contains(rtype) && isShowChannel(dc)) {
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


            // A single upper-case letter key (A to Z) sorts the list with ChannelComparator.
            if (rtype.group.equals("频道") && rtype.key.length() == 1) {
                //字母排序
                char ch = rtype.key.toCharArray()[0];
                int index = ch - 65;
                if (index >= 0 && index < 26) {
                    Collections.sort(lcs, new ChannelComparator());
                }
            }

            // Channels named in customVids come first, in that list's order, ahead of the rest.
            if (customVids != null && customsMap != null && customsMap.size() > 0) {
                long start = TimeUtil.getCurrentTime(mContext);
                ArrayList<LiveChannel> sorted = new ArrayList<LiveChannel>();
                for (int i = 0; i < customVids.size(); i++) {
                    String id = customVids.get(i);
                    LiveChannel channel = customsMap.get(id);
                    if (channel != null) {
                        sorted.add(channel);
                    }
                }
                sorted.addAll(lcs);
                lcs = sorted;
                LogUtil.i(TAG, "channel sort cost = " + (TimeUtil.getCurrentTime(mContext) - start));
            }
        }

        return lcs;
    }

    /**
     * Only channels rejected by the area check at load time are excluded.
     */
    public boolean isShowChannel(LiveChannel channel) {
        return !mHideChannels.contains(channel);
    }

    /**
     * A channel with no include and no exclude rule is always shown. Otherwise isAreaAdd decides;
     * a null channel is never shown.
     */
    public boolean checkChannelArea(LiveChannel channel) {
        //频道是否属于省
        return channel != null && (TextUtils.isEmpty(channel.areaInclude) && TextUtils.isEmpty(channel.areaExclude)
                || isAreaAdd(channel.areaInclude, channel.areaExclude));
    }

    /**
     * Builds "region_city" from preferences. The constructor stores it once in mArea.
     */
    private String getAreaStr() {
        String city = PreferenceUtil.getString("city");
        String region = PreferenceUtil.getString("region");
        return region + "" + "_" + city;
    }

    /**
     * Include entries (comma separated, "0" meaning none) must be part of mArea; exclude entries
     * must not. Without a known city every ruled channel is rejected. Example: mArea "R_C" with
     * include "C,D" and exclude "E" gives true.
     */
    private boolean isAreaAdd(String areaInclude, String areaExclude) {
        if (TextUtils.isEmpty(mArea) || TextUtils.isEmpty(PreferenceUtil.getString("city", ""))){
            return false;
        }

        boolean flag = false;
        String array[] = null;
        // An empty or "0" include list lets every area pass, so only the exclude list can reject.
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

        // A single exclude match rejects, even after an include match.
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

    /**
     * Re-reads the preference on every call, with a default of true for the "live_diyomate"
     * mUmengChannel and false otherwise.
     */
    @Override
    public boolean isShowChannelNo() {
        if ("live_diyomate".equals(mUmengChannel))
            isShowChannelNo = PreferenceUtil.getBoolean("show_live_channel_no", true);
        else
            isShowChannelNo = PreferenceUtil.getBoolean("show_live_channel_no", false);

        return isShowChannelNo;
    }


    /**
     * Returns mType, first moving it to the channel's first type when the current category no
     * longer lists the channel.
     */
    @Override
    public ChannelType getLiveType() {
        //当前频道不在该分类中时，改用频道的第一个分类
        if (null != mType) {
            ArrayList<LiveChannel> lives = getChannelsByType(mType);
            if (null != mChannel && null != mChannel.mTypes && mChannel.mTypes.size() > 0) {
                if (lives == null || lives.size() == 0 || !lives.contains(mChannel)) {
                    mType = mChannel.mTypes.get(0);
                }
            }
        }
        return mType;
    }

    /**
     * Ignores nulls. Otherwise it sets the category and switches with the short delay, then sends
     * the user-defined and favourite analytics events.
     */
    @Override
    public void onChangeLiveChannel(LiveChannel channel, ChannelType type) {
        if (channel == null || type == null) return;
        mType = type;
        changeChannel(channel);
        //统计自定义来源
        if ("网络".equals(channel.mGName)){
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
        // Skipped without an activity or a category. A repeated category name is reported once.
        if (mVstLivePlayer == null || mType == null) return;
        if (TextUtils.equals(mLastAnalyticTypeName, typeName))
            return;
        mLastAnalyticTypeName = typeName;
        String desc = getFrom(mChannel) + "|&" + typeName;
        DailyTask.report(mVstLivePlayer, desc, desc, mType);
    }
    /**
     * mIsBuff is set and cleared by onInfo's stall events and read by the checkIsBuff timer.
     */
    private boolean mIsBuff;//是否在缓冲(卡顿)
    private long mStartBuffTime;//开始缓冲的时间
    public HuiboInfo mHuibo = null;//回看数据
    private int mShiftPosition = 0;//时移位置
    /**
     * Indexes of sources that failed on this channel, reset by changeChannel and pruned by
     * onPrepared.
     */
    private ArrayList<Integer> mInvalidLiveSources = new ArrayList<>();//失效直播源列表
    private ArrayList<Integer> mInvalidTsSources = new ArrayList<>();//失效时移源列表
    private String mHuiKanEpgName = null;//回看播放节目名称
    /**
     * The address before parsing, set by every PARSE_* message.
     */
    private String mOriginPlayUrl = null;//原始播放链接
    private long mPlayTime = 0;//播放时间
    private long mChannelPlayTime = 0;//当前频道播放时间
    /**
     * Last time, by elapsedRealtime, a parse started or a stream prepared.
     */
    private long changeTime = 0;//播放成功的时间
    private LiveChannel mWatchShopLiveChannel = null; //观看的商铺频道
    private long mStartWatchTime = 0;            //开始观看的时间
    /**
     * Stamp set when the decode type changes and cleared on errors and successful plays.
     * isChangeDecod measures 20 s from it.
     */
    private long nextTime = 0;//执行自动下一个的时间
    /**
     * Read from ChannelParser once per instance. It is the playTime in ms after which the
     * interaction ad is built.
     */
    private long mShowAdTime = ChannelParser.getShowAdTime();
    /**
     * The hosting activity, cast from the constructor's context.
     */
    private VstLiveActivity mVstLivePlayer;//视频播放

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
        // Handles a click on a program. A past program with a catch-up url starts catch-up, a
        // future program opens the reserve dialog, and the current program switches to its
        // channel. The result is false only for a past program without catch-up.
        if (channel == null || type == null || epg == null || tag == null) {
            return false;
        }
        int epgId = 0;
        long currentTime = TimeUtil.getCurrentTime(mContext);
        // getPlayState is compared with -1, 1 and 0 below; the existing comments mark them as
        // past, reservable and playing.
        int state = epg.getPlayState(currentTime);

        try {
            // If the id does not parse, epgId stays 0 and the reservation is created with id 0.
            epgId = Integer.parseInt(epg.id);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        String epgChannel = channel.name;

        LogUtil.i("  epg -> " + epg.title);
        LogUtil.i("  state -> " + state);
        LogUtil.i("  epg -> " + epg.huiboUrl);

        boolean isAccept = true;

        if (state == -1) {
            //过期节目
            if (!TextUtils.isEmpty(epg.huiboUrl)) {
                // 启动回看
                mCurrentLiveEpg = epg;
                MobclickAgent.onEvent(mContext, "30param_live_count", "直播回看");
                // Catch-up switches mChannel and mType without changeChannel, so the live source
                // state is not reset here.
                mChannel = channel;
                mType = type;

                mPlayerFlag = 1;
                mHuiKanEpgName = epg.title;
                // Every pending message is dropped before hiding the bar and showing loading.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessage(HIDE_EPG_WINDOW);
                mHandler.sendEmptyMessage(SHOW_LOADING);
                clearHuibo();
                clearTimeShift();

                // A cached catch-up info is reset and reused. Otherwise PARSE_PLAYBACK_URL starts
                // from the program itself. Lookups depend on how EpgProgram compares as a map key.
                HuiboInfo info = mHuiboMap.get(epg);
                if (info != null) {
                    info.reset();
                    mHandler.sendMessage(mHandler.obtainMessage(PLAY_PLAYBACK_URL, info));

                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(PARSE_PLAYBACK_URL, epg));
                }
            } else {
                // A past program without a catch-up url is refused, and the method returns false.
                isAccept = false;
            }

        } else if (state == 1) {
            //预约节目
            MobclickAgent.onEvent(mContext, "30param_live_count", "直播预约");
            // The tag image is captured so the dialog callbacks can switch the icon between
            // reserved and not reserved.
            ImageView reserveTag = tag.findViewById(R.id.programTag);
            // The reserve item uses the program start in seconds (startTime / 1000), and the
            // program id parsed above.
            ReserveItem item = new ReserveItem(epgId, epg.startTime / 1000, epgChannel, epg.title);
            // 判断是否已经预约
            boolean result = ReserveManager.isReserved(mContext, item);
            // A conflict is looked up only for a program that is not yet reserved. Accepting it
            // deletes and cancels the conflicting reservation before scheduling the new one.
            ReserveItem oldReserve = null;
            if (!result) {
                // 判断是否已经设置了其他预约
                oldReserve = ReserveManager.findConflict(mContext, item);
            }
            ReserveManager.showReserveDialog(mContext, result, item, oldReserve, new ReserveCallback() {

                @Override
                public void onCancel(ReserveItem reserve) {
                    reserve.cancel(mContext);
                    reserveTag.setImageResource(R.drawable.ic_live_yuyue);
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
                    reserveTag.setImageResource(R.drawable.ic_live_yiyuyue);
                }

                @Override
                public void onDismiss() {
                    //隐藏
                    LogUtil.e("--->dismiss");
                    // Closing the dialog refreshes the program list if the channel list is still
                    // open.
                    if (isShowing("liveMainController")) {
                        mMainController.refreshEpgList();
                    }
                }
            });

        } else if (state == 0) {
            //正在播放的节目 点击进行换台
            mType = type;
            // Clicking the program on air switches to its channel within the clicked category.
            changeChannel(channel);
        }
        return isAccept;
    }

    /*
    是否极简版
     */
    @Override
    public boolean isSimpleVersion() {
        // Defers to the main list panel, and returns false until that panel exists.
        boolean isSimpleVersion = false;
        if (mMainController != null) {
            isSimpleVersion = mMainController.isSimpleVersion();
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
        // The key stored when the wheel EPG panel was opened, or -1 before any.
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
        // Returns the visible channels of the current category, leaving out hidden ones. It
        // returns null when the category lists nothing or no category is set.
        if (mType != null) {
            ArrayList<LiveChannel> channels = getChannelsByType(mType);
            int restCount = 0;
            if (channels == null) {
                restCount = 0;
            } else {
                restCount = channels.size();
            }
            ArrayList<LiveChannel> list = null;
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
        // Switches with no delay, but only when a category is set.
        if (mType != null) {
            changeChannel(channel, false);
        }
    }

    /**
     * 显示主控制面板
     */
    @Override
    public void showMainController() {
        // Opens the channel list with a 10 s auto-hide, the time bar and the EPG tip. It loads the
        // PC roots when PC channels were pushed, and the default roots otherwise.
        if (mMainController != null) {
            mMainController.setAutoHideTime(10 * 1000);
            removeAndSendMessages(SHOW_TIME);
            if (mShowLiveEpgTipsCount < MAX_SHOW_TIP_TIME) {
                mHandler.sendEmptyMessageDelayed(SHOW_LIVE_EPG_TIPS, 1000);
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
        // Time shift is offered only for a channel with at least one time-shift source.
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
        // Pauses, which starts the pause counter, and sends a pause analytics event.
        executePause();
        MobclickAgent.onEvent(mContext, "30param_live_count", "时移暂停");
    }

    @Override
    public void startShiftPlay(int shiftPosition) {

        // Sets the shift offset in ms and chooses between live, resuming in place, or reopening
        // the stream. Nothing happens without a player.
        if (getVideoPlayer() != null) {
            LogUtil.i(TAG, "jeson--startShiftPlay shiftPosition=" + shiftPosition);
            MobclickAgent.onEvent(mContext, "30param_live_count", "时移播放");
            // An offset of 0 or less goes back to live.
            if (shiftPosition <= 0) {
                mShiftPosition = 0;
                changeChannel(mChannel);
            } else if (shiftPosition > getShiftDuration()) {
                // Offsets beyond getShiftDuration (10 h) go back to live with a toast.
                mShiftPosition = 0;
                showLiveToast(mContext, mContext.getString(R.string.ts_pause_to_long));
                changeChannel(mChannel);
            } else if (shiftPosition > mShiftPosition && shiftPosition - mShiftPosition < 10 * 1000) {
                // A forward move of under 10 s just resumes. For example, going from 60000 to
                // 65000 resumes and records 65000, while from 0 to 5000 resumes but leaves the
                // offset at 0.
                LogUtil.i(TAG, "时移小于10秒继续播放");
                if (mShiftPosition > 0) {
                    mShiftPosition = shiftPosition;
                }
                executePlay();
            } else {
                // Any other offset reopens the stream 3 s further back. For example, 120000 asks
                // changeTsPlay for 123000.
                mShiftPosition = shiftPosition;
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
        // Finds the program on air at now minus the shift offset, or the placeholder text if none
        // is cached.
        long currentTime = TimeUtil.getCurrentTime(mContext);
        EpgProgram epg = getEpgByTime(currentTime - getShiftPosition(), mChannel);
        String emptyStr = mContext.getString(R.string.empty_txt);
        return epg != null ? epg.title : emptyStr;
    }

    /**
     * 获取时移位置
     *
     * @return
     */
    @Override
    public int getShiftPosition() {
        // The time-shift offset in ms. It is 0 in live mode, because changeChannel resets it.
        return mShiftPosition;
    }

    /**
     * --------------------------------------------banner回调
     */
    @Override
    public void showMenuController() {
        // Shows the menu variant for this build and sends the menu analytics event.
        show(ComponentContext.isCM ? "MenuCMController" : "MenuController");
        MobclickAgent.onEvent(mContext, "30param_live_count", "直播设置菜单");

    }


    /**
     * 播放监听回调接口实现
     *
     * @param player
     */

    @Override
    public void onCompletion(VideoPlayer player) {
        // Stream ended. Catch-up moves to the next segment or back to live, and live moves to the
        // next source. Time shift does nothing here.
        LogUtil.i(TAG, "onCompletion-->");
        if (mPlayerFlag == 1) {
            //回看
            if (mHuibo != null) {
                // nextUrl returns null after the last segment, and the channel then returns to
                // live.
                String url = mHuibo.nextUrl();
                if (url != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(FINAL_PLAY_URL, 0,
                            0, url));
                } else {
                    changeChannel(mChannel, false);
                }
            } else {
                changeChannel(mChannel, false);
            }
        } else if (mPlayerFlag == 0) {
            //直播
            if (mChannel != null && mChannel.sources != null && mChannel.sources.length > 0) {
                int sourceCount = 0;
                if (mChannel.sources != null) {
                    sourceCount = mChannel.sources.length;
                }
                // Example: source 1 of 2 moves to (1 + 1) % 2 = 0, counted against mChangeCount.
                int index = (mChannel.sourceIndex + 1) % sourceCount;
                autoChangeSource(true, index, true);
                LogUtil.i(TAG, "oncomplete index = " + index);
            }
        }
    }

    @Override
    public boolean onError(VideoPlayer player, int what, int extra) {
        // Records the error code for the report and debounces both the report and the recovery by
        // 500 ms.
        Log.e(TAG, "播放错误");
        PlayEvent.PLAY_CHANNEL.logStep("播放错误 [" + what + "," + extra + "]");
        // A zeroed nextTime makes isChangeDecod true at once.
        nextTime = 0;
        mErrorCode = what;
        if (mChannel != null) {
            LogUtil.i(TAG, "big--onError what=" + what + ",extra=" + extra + "--from-->" + mChannel.mGName);
            if ("频道".equals(mChannel.mGName)) {
                // Only "频道" channels send a failure report to the server; recovery runs for every
                // channel.
                mHandler.removeCallbacks(postErrorToServer);
                mHandler.postDelayed(postErrorToServer, 500);
            }
            mHandler.removeCallbacks(handleError);
            mHandler.postDelayed(handleError, 500);
        }
        return true;
    }

    /**
     * A stream is playing: it updates the bookkeeping, hides loading, restarts EPG tracking, saves
     * history and schedules ads and analytics, in that order.
     */
    @Override
    public void onPrepared(VideoPlayer player) {
        LogUtil.i(TAG, "onPrepared-->");
        PlayEvent.PLAY_CHANNEL.logStep("播放成功");
        // The playing notice goes through ThreadUtil.execute.
        sendYFnotice(true);
        // Counted per channel; noticePlayFail reports it when every source fails.
        mPlaySuccessCount++;

        // 测试
        if (ENABLE_AUTO_TEST_SOURCE) {
            //播放成功,打开自动换台
            mHandler.removeCallbacks(mNextRunnable);
            mHandler.postDelayed(mNextRunnable, 3000);
            mIsEnableAutoNextChannel = true;
        } else {
            // Outside test mode, a channel that has played once does not move on to another
            // channel after later failures.
            mIsEnableAutoNextChannel = false;
        }

        // mIsFromShopActivity marks the first play after arriving from the shop screen. That play
        // records its start time and channel and clears the flag, and mIsLeaveShopChannel then
        // stays false until leaveWatchShopChannel.
        if (!mIsFromShopActivity && !mIsLeaveShopChannel) {
            mIsLeaveShopChannel = true;
        }

        if (mIsFromShopActivity) {
            mStartWatchTime = TimeUtil.getCurrentTime(mContext);
            mWatchShopLiveChannel = mChannel;
            mIsFromShopActivity = false;
            mIsLeaveShopChannel = false;
        }

        // The channels with vid "10790" and "11391" show their own banners; others hide the
        // banner.
        if ("10790".equals(mChannel.vid)) {
            mVstLivePlayer.showTopBanner();
        } else if ("11391".equals(mChannel.vid)) {
            mVstLivePlayer.showDeviceBanner();
        } else {
            mVstLivePlayer.hideBanner();
        }

        // Ban ads from the final address and any dynamic ad are shown once the stream plays.
        showAds(mAdsData);
        dynamicShowAds(isShowAds);
        changeTime = SystemClock.elapsedRealtime();

        // Both start times are set only while 0, so later prepares keep the first value.
        // onActivityPause zeroes mPlayTime.
        if (mPlayTime == 0) {
            mPlayTime = SystemClock.elapsedRealtime();
        }
        if (mChannelPlayTime == 0) {
            mChannelPlayTime = SystemClock.elapsedRealtime();
        }
        // Pending AUTO_CHANGE_SOURCE, NEED_FUTURE_EPG and SHOW_LOADING are cleared before hiding
        // the loading view. NEED_FUTURE_EPG is posted again 10 s later for channels with EPG or
        // catch-up.
        mHandler.removeMessages(AUTO_CHANGE_SOURCE);
        mHandler.removeMessages(NEED_FUTURE_EPG);
        mHandler.removeMessages(SHOW_LOADING);
        LogUtil.i(TAG, "onPrepared-->HIDE_LOADING");
        mHandler.sendEmptyMessage(HIDE_LOADING);

        String from = "";
        // In live mode, the source that now plays is removed from the failed list.
        if (mPlayerFlag == 0) {
            //直播
            Integer sourceIndex = mChannel.sourceIndex;
            if (mInvalidLiveSources.contains(sourceIndex)) {
                mInvalidLiveSources.remove(sourceIndex);
            }
            from = "直播";
            // EPG is requested if missing, and the program-change check resumes 10 s later. Plays
            // caused by a decoder change skip this.
            if (mChannel != null
                    && (mChannel.hasEpg || mChannel.hasHuibo) && !isChangeDecode) {
                EpgProgram epg = peekCurrentEpg(mChannel);
                if (epg == null) {
                    LogUtil.i(TAG, "requestEpgInfo--epg = null");
                    String day = DAY_FORMAT.format(new Date(TimeUtil.getCurrentTime(mContext)));
                    requestEpgInfo(mChannel, day);
                }
                mHandler.sendEmptyMessageDelayed(NEED_FUTURE_EPG, 10000);
            }

            // The play is saved to history, and the category id and root are stored for initArgs
            // on the next launch.
            if ("频道".equals(mChannel.mGName) || "WiFi传源".equals(mChannel.mGName)) {
                mRecodeHelper.saveRecord(mChannel.vid, mChannel.name, mChannel.sourceIndex,
                        TimeUtil.getCurrentTime(mContext));
                LogUtil.i(TAG, "big--onprepared type-->" + mType);
                if (mType != null) {
                    PreferenceUtil.put("last_channel_type_id", mType.id);
                    PreferenceUtil.put("type_root_from", mType.group);
                }
            }
        } else if (mPlayerFlag == 1) {
            //回看
            if (mHuibo != null) {
                from = "回看";
                // Catch-up seeks to the HuiboInfo's seekPosition before play is resumed.
                if (mHuibo.seekPosition > 0) {
                    player.seekTo((int) mHuibo.seekPosition);
                }
                mHuibo.onPlayStarted();
            }
        } else if (mPlayerFlag == 2) {
            //时移
            from = "时移";
            // In time shift, the source that now plays is removed from the failed list.
            Integer tsSourceIndex = mChannel.tsIndex;
            if (mInvalidTsSources.contains(tsSourceIndex)) {
                mInvalidTsSources.remove(tsSourceIndex);
            }
        }
        // analyticLive runs after mode-specific bookkeeping, so it sees the updated state.
        analyticLive(from);

        // Starts playback and applies any pending seek position.
        executePlay();
        removeAndSendMessages(HIDE_TS_TIP);
        // The time-shift tip is hidden now and offered again after 20 s.
        removeAndSendMessagesDelayed(SHOW_TS_TIP, 20 * 1000);

        //当播放成功后出广告
        mIsPreparedShowAd = true;
        // The popup ad for this channel is loaded now, and its showing is decided below.
        PopupAdManager.getInstance(mContext).loadAd(mChannel.vid);

        // Starts the one-second ad play timer once. In the CM build it marks the interaction ad as
        // shown and closed instead.
        startToPrepareAd();
        // && binds tighter than ||, so popups are scheduled while playTime is below mShowAdTime,
        // or after the interaction ad has shown and closed.
        if (playTime < mShowAdTime || hasShowXfAd && hasCloseAd) {
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, true));
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_REPEAT_POPUPAD, true));
        }
        // A quality picked by the user is saved only if the new source keeps playing for 30 s.
        if (mIsSaveLastLiveQuality) { // 保存上一个临时的清晰度(切换画质的时)
            LogUtil.i(TAG, "quality--mLastLiveQuality = "
                    + mLastLiveQuality + ",mLastLiveQualityUrl = " + mLastLiveQualityUrl);
            removeAndSendMessagesDelayed(SAVE_LAST_LIVE_QUALITY, 30 * 1000);
            mIsSaveLastLiveQuality = false;
        }

        // Captured so the background analytics task and the delayed MSG_PLAY_ANALYTIC refer to the
        // channel prepared now, even if mChannel changes before they run. mOriginPlayUrl is still
        // read when the task runs.
        final LiveChannel channel = mChannel;
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("channelType", channel.mGName);
                map.put("channelName", channel.name);
                map.put("source", SoManagerUtil.getSourceByUrl(mOriginPlayUrl));
                ArrayMap analyMap = HttpRequester.encodeParams(map);
                LogUtil.i(TAG, "analyMap = " + analyMap);
                MobclickAgent.onEvent(mContext, "live_xiaowei_play_count", analyMap);
            }
        });

        Message message = new Message();
        message.what = MSG_PLAY_ANALYTIC;
        message.obj = channel;
        // Drops any earlier pending MSG_PLAY_ANALYTIC, so only the most recently prepared channel's
        // message is delivered 30 s later.
        mHandler.removeMessages(MSG_PLAY_ANALYTIC);
        mHandler.sendMessageDelayed(message, 30 * 1000);

    }

    /**
     * Handles the 65535 info code and the stall start (701) and end (702) codes. It returns true
     * for 65535 and 701 and false otherwise.
     */
    @Override
    public boolean onInfo(VideoPlayer player, int what, int extra, Bundle bundle) {
        // This code only shows loading, with the mode as arg1.
        if (what == 65535) {
            if (bundle != null) {
                String uri = bundle.getString("uri");
                int seek = bundle.getInt("seek");
                int count = bundle.getInt("count");
            }
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_LOADING, mPlayerFlag, 0));
            return true;
        } else if (what == 701) { // 缓冲(卡顿)
            LogUtil.i(TAG, "what = " + what + " isBuffering = "
                    + isBuffering);
            // isBuffering keeps repeated 701 events from starting more stall watches during one
            // stall.
            if (isBuffering == false) {
                isBuffering = true;
                mIsBuff = true;
                checkIsBuff();
                // Posted 500 ms late so a stall that ends quickly is cancelled by
                // removeMessages(SHOW_LOADING) in the 702 branch before it is handled.
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(SHOW_LOADING, mPlayerFlag, 0), 500);
                // Stall start time, plus the buffering notice sent through ThreadUtil.execute.
                mStartBuffTime = System.currentTimeMillis();
                sendYFnotice(false);
            }
            return true;
        } else if (what == 702) { // 平滑(缓冲结束)
            Log.d(TAG, "what = " + what + " isBuffering = "
                    + isBuffering);
            // A stall end drops the delayed loading view, hides loading and sends the playing
            // notice. mIsBuff false then ends the stall timer on its next tick.
            if (isBuffering == true) {
                isBuffering = false;
                mIsBuff = false;
                mHandler.removeMessages(SHOW_LOADING);
                mHandler.sendEmptyMessage(HIDE_LOADING);
                sendYFnotice(true);
            }
        }
        return false;
    }

    /**
     * Sends the playing or buffering notice to ChannelParser through ThreadUtil.execute.
     */
    private void sendYFnotice(final boolean enable){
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
    //频道名称是否需要反向上下键
    private boolean isReverseUpDown = false;
    //点击换台次数
    private int mChangeCount = 0;
    //从购物中心进入到直播界面
    public boolean mIsFromShopActivity = false;
    //是否已离开购物频道
    public boolean mIsLeaveShopChannel = true;
    /**
     * The loading text shows "mNum  name" (for example "12  name") in direct up/down mode during
     * live or catch-up, and is empty otherwise.
     */
    @Override
    public String getLoadingSource() {
        if (isReverseUpDown && mChannel != null && (mPlayerFlag == 1 || mPlayerFlag == 0)) {
            return mChannel.mNum + "  " + mChannel.name;
        }
        
        return "";
    }

    @Override
    public String getNetSpeed() {
        // Above 1024 KB/s the speed is shown in M/S by integer division, so 1536 shows "1M/S".
        if (mSpeed > 1024) {
            return mSpeed / 1024 + "M/S";
        }
        return mSpeed + "KB/S";
    }

    /**
     * A clicked recommendation notice switches to its vid's channel. The category moves to the
     * channel's first type when the current one does not list it.
     */
    @Override
    public void onNoticeClick() {
        // getNoticePop is dereferenced directly, so the pop must exist when a click arrives.
        Object o = LiveController.getInstance().getNoticePop(mContext, this).getNoticeObject();
        Recommend recommend = null;
        if (o != null && o instanceof Recommend) {
            recommend = (Recommend) o;
        }
        if (recommend == null) {
            return;
        }
        LiveChannel c = getChannelByVidOrNum(recommend.getVid());
        if (c != null) {
            mChannel = c;
            if (!mChannel.mTypes.contains(mType)) {
                if (c.mTypes.size() > 0) {
                    mType = c.mTypes.get(0);
                } else {
                    mType = ALL_TYPE;
                }
            }
            if (mChannel != null)
            changeChannel(mChannel, false);
        }
    }
    
    /**
     * 切换源
     */
    public void changeSource() {
        // Manual switch to the next source of the current mode, wrapping around. It stops the
        // timeout watchers, and in live mode the switch counts toward mChangeCount.
        if (mChannel != null) {
            if (mPlayerFlag == 2) {
                if (mChannel.tsSources != null && mChannel.tsSources.length > 0) {
                    int i = (mChannel.tsIndex+1) % mChannel.tsSources.length;
                    //需要取消超时
                    mIsCancelTimer = true;
                    changeTsSource(i);
                }
            } else if (mPlayerFlag == 0){
                if (mChannel.sources != null && mChannel.sources.length > 0) {
                    int i = (mChannel.sourceIndex+1) % mChannel.sources.length;
                    //需要取消超时
                    mIsCancelTimer = true;
                    changeLiveSource(i, true);
                }
            }
        }
    }
    
    /**
     * 恢复播放内核
     */
    private void resetPlayerDecoder() {
        // mDecodeType is the user's choice; mPlayerDecoder is what the next play uses.
        mPlayerDecoder = mDecodeType;
    }
    
    /**
     * 切换直播源
     */
    @Override
    public String changeLiveSource(int i, boolean countChange) {
        // Returns "" and does nothing until ChannelParser is ready or when there is no channel or
        // source.
        if(!ChannelParser.isInitialized()) {
            return "";
        }
        if (mChannel == null) {
            return "";
        }
        if (mChannel != null && mChannel.sources != null && mChannel.sources.length > 0) {
            // Only switches made while recovering count toward mChangeCount.
            if (countChange) {
                mChangeCount++;
            }
            resetPlayerDecoder();
            PopupAdManager.getInstance(mContext).dismissPopup();
            mIsPreparedShowAd = false;
            LogUtil.i(TAG, "popupadmsg--remove_SHOW_POPUPAD");

            // The settings panels' source selectors are updated to the new index.
            ChannelAction cCmLive = mSettings.get(SETTING_CM_LIVE_SOURCE);
            ChannelAction cLive = mSettings.get(SETTING_LIVE_SOURCE);
            
            if (cCmLive != null) {
                cCmLive.setValue(i);
            }
            if (cLive != null) {
                cLive.setValue(i);
            }
            // Every pending mHandler message is dropped before the switch, including EPG checks
            // and analytics.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, false));
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_REPEAT_POPUPAD, false));
            mHandler.sendEmptyMessage(HIDE_NUMKEY);
            mHandler.sendEmptyMessage(HIDE_TIME);
            LiveController.getInstance().onChangeSource();
            // A new source gets a fresh retry and a fresh P2P retry count.
            isRetry = true;
            mP2pRetryCount = mP2pRetryDefaultCount;
            mReserveChangeTime = 0;
            LiveController.getInstance().getController(0).reset();
            
            // Any index is wrapped into range: -1 with 3 sources gives 2, and 5 gives 2.
            while (i < 0) {
                i += mChannel.sources.length;
            }
            i = i % mChannel.sources.length;
            mChannel.sourceIndex = i;
            String url = mChannel.sources[i];
            mHandler.sendMessageDelayed(mHandler.obtainMessage(PARSE_LIVE_URL, getDecodeUrl(url)), CHANGE_SOURCE_DELAY);
            // Returns the source as stored, before any "soft:" prefix is removed.
            return url;
        }
        return "";
    }
    
    /**
     * 回看源
     */
    @Override
    public void changeTsSource(int i) {
        // Switches to time-shift source i at the current shift offset, putting the mode to time
        // shift even when called from live.
        resetPlayerDecoder();
        PopupAdManager.getInstance(mContext).dismissPopup();
        mIsPreparedShowAd = false;
        LogUtil.i(TAG, "popupadmsg--remove_SHOW_POPUPAD");
        
        if (mChannel != null && mChannel.tsSources != null && mChannel.tsSources.length > 0) {
            ChannelAction c = mSettings.get(SETTING_TS_SOURCE);
            if (c != null) {
                c.setValue(i);
            }
            // i is used without wrapping, so callers must pass an index within tsSources.
            mPlayerFlag = 2;
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_POPUPAD, false));
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_REPEAT_POPUPAD, false));
            mHandler.sendEmptyMessage(HIDE_NUMKEY);
            LogUtil.i(TAG, "showPopupAd--HIDE_EPG_WINDOW");
            mHandler.sendEmptyMessage(HIDE_EPG_WINDOW);
            mHandler.sendEmptyMessage(HIDE_TIME);
            isRetry = true;
            mReserveChangeTime = 0;
            LiveController.getInstance().getController(0).reset();
            mChannel.tsIndex = i;
            String url = mChannel.tsSources[mChannel.tsIndex];
            // The stream reopens at the same shift offset.
            mHandler.sendMessage(mHandler.obtainMessage(PARSE_TS_URL, getShiftPosition(), 0, url));
        } 
    }

    @Override
    public boolean seekTo(int ms) {
        // Absolute seek in catch-up only; returns false in other modes.
        if(mPlayerFlag == 1 && mHuibo != null && getVideoPlayer() != null) {
            MobclickAgent.onEvent(mContext, "30param_live_count", "快进快退");
            return mHuibo.seekTo(ms, getVideoPlayer(), mHandler);
        }
        return false;
    }

    @Override
    public void executePlay() {
        //需要处理seekTo
        LogUtil.i(TAG, "executePlay");
        // Start, then apply a pending seek position once, then stop counting paused time.
        if(getVideoPlayer() != null) {
            getVideoPlayer().start();
            if (mSeekPosition > 0) {
                getVideoPlayer().seekTo(mSeekPosition);
                mSeekPosition = 0;
            }
            mHandler.removeMessages(MSG_PAUSE_TIME);
        }
    }

    @Override
    public void executePause() {
        LogUtil.i(TAG, "executePause");
        // Pausing hides loading and starts counting paused time in 500 ms steps after a 500 ms
        // delay.
        if(getVideoPlayer() != null) {
            getVideoPlayer().pause();
            mHandler.removeMessages(SHOW_LOADING);
            LogUtil.i(TAG, "executePause-->HIDE_LOADING");
            mHandler.sendEmptyMessage(HIDE_LOADING);
            mHandler.sendEmptyMessageDelayed(MSG_PAUSE_TIME, 500);
        }
    }

    @Override
    public long getDuration() {
        // Duration and position are reported only in catch-up, and 0 otherwise.
        if (mPlayerFlag == 1 && mHuibo != null) {
            return mHuibo.getDuration(getVideoPlayer());
        }
        return 0;
    }

    @Override
    public long getPosition() {
        if (mPlayerFlag == 1 && mHuibo != null) {
            return mHuibo.getPosition(getVideoPlayer());
        }
        return 0;
    }

    @Override
    public CharSequence getFilmTitle() {
        return mHuiKanEpgName;
    }

    @Override
    public int getRate() {
        return mSpeed;
    }
    
    /**
     * Marks dynamic ads as wanted even without extras. With extras it replaces the ad's position,
     * size and source.
     */
    private void updateAdData(Bundle bundle) {
        
        isShowAds = true;
        if(bundle != null) {
            int top = bundle.getInt("top");
            int left = bundle.getInt("left");
            int width = bundle.getInt("width");
            int height = bundle.getInt("height");
            String src = bundle.getString("src");
            mDynamicAdsInfo = new DynamicAdsInfo(top, left, width, height, src);
        }
    }
    
    boolean isShareChannel(LiveChannel c) {
        LogUtil.i("isShareChannel = " + c);
        // A null channel is not a share channel.
        if (c != null && c.mIsShare) {
            return true;
        }
        return false;
    }
    
    /**
     * Registers five receivers on the context: speed, list pushes (three actions), play push, and
     * ad hide and ad show. unregisterReceiver must undo them.
     */
    private void initAndRegisterReceiver() {
        // 注册广播接收
        mSpeedReceiver = new SpeedChangedReceiver();
        mContext.registerReceiver(mSpeedReceiver, new IntentFilter("live.intent.action.Speed_Changed_BROADCAST"));
        
        // One receiver handles the PC list, the local test list and the custom list actions.
        mTvListPushReceiver = new ChannelActionReceiver();
        IntentFilter tvListFilter = new IntentFilter("com.brivelia.live.ACTION.PUSH.TVLIST");
        tvListFilter.addAction("com.brivelia.live.ACTION.PUSH.LOCALTEST");
        tvListFilter.addAction("com.brivelia.live.ACTION.CUSTOM.TVLIST");
        mContext.registerReceiver(mTvListPushReceiver, tvListFilter);

        mPushReceiver = new PushPlayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivelia.live.ACTION.PUSH.PLAY");
        mContext.registerReceiver(mPushReceiver, filter);
        //动态广播注册隐藏广告的广播
        mADHideBroadCastReceiver = new HideAdReceiver();
        IntentFilter hideFilter = new IntentFilter();
        hideFilter.addAction("com.brivelia.live.reserve.HideADReceiver");
        mContext.registerReceiver(mADHideBroadCastReceiver, hideFilter);
        //动态注册显示广告的广播
        mADShowBroadCastReceiver = new ShowAdReceiver();
        IntentFilter showFilter = new IntentFilter();
        showFilter.addAction("com.brivelia.live.reserve.ShowADReceiver");
        mContext.registerReceiver(mADShowBroadCastReceiver, showFilter);
    }
    
    /**
     * Unregisters each given receiver, skipping nulls.
     */
    private void unregisterBroadcastReceiver(BroadcastReceiver... receivers) {
        if ((receivers != null ? receivers.length : 0) > 0) {
            for (BroadcastReceiver receiver : receivers) {
                if (receiver != null) {
                    mContext.unregisterReceiver(receiver);
                }
            }
        }
    }
    
    /**
     * 注销广播
     */
    private void unregisterReceiver() {
        unregisterBroadcastReceiver(mSpeedReceiver, mTvListPushReceiver, mPushReceiver, mADHideBroadCastReceiver, mADShowBroadCastReceiver);
    }
    
    /**
     * Reports a channel's play duration in ms to the daily task, then in whole seconds to
     * ChannelParser. A duration of 0 is not reported.
     */
    @SuppressWarnings("unused")
    private void playAnalytic(LiveChannel channel, long duration) {
        ChannelType type = mType;
        if (channel == null || type == null) {
            return;
        }
		if(duration == 0)return;

        DailyTask.reportPlayDuration(mVstLivePlayer, channel, type, duration);
		try{

			// Example: 2500 ms gives 2 s. Under 1000 ms the seconds report is skipped.
			long seconds = duration/1000;
			if(seconds > 0){

				Bundle param = new Bundle();
				param.putString("name", channel.name);// 名字
				param.putLong("duration", seconds);// 时间
				param.putLong("endTime", TimeSync.getInstance().getTime());// 时间戳
				ChannelParser.reportPlayTime(param);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
    }
    /**
     * Returns "WiFi传源" for that group, and "频道" otherwise, null channel included.
     */
    private String getFrom(LiveChannel channel) {
        String from = "频道";
        if (channel != null) {
            switch (channel.mGName) {
            case "WiFi传源":
                from = "WiFi传源";
                break;
            default:
                break;
            }
        }

        return from;
    }
    
    /**
     * mType must be set. The label is "from|&category|&channel name".
     */
    private void analyticClick(LiveChannel c) {
        DailyTask.report(mVstLivePlayer, getFrom(c) + "|&" + mType.name + "|&" + c.name, getFrom(c) + "|&" + mType.name + "|&" + c.name, c, mType,
                true);
    }
    
    /**
     * Sends the per-play analytics, reports the previous program when the channel or mode changed,
     * restarts play timing when needed, and finally records the current state for the next call.
     */
    private void analyticLive(String from) {
        // Channel, category and play-count events are sent on every prepare.
        mChannelCurrentEpg = peekCurrentEpg(mChannel);
        mCurrentLiveType = getLiveType();
        EpgProgram programNow = peekCurrentEpg(mChannel);
        String channelName = null;

        if (mChannel != null) {
            MobclickAgent.onEvent(mContext, "live_xiaowei_play_count", mChannel.name);
            if (mType != null && !TextUtils.isEmpty(mType.name)) {
                MobclickAgent.onEvent(mContext, "live_xiaowei_category_play_count", mType.name);
            }
            
            Log.d(TAG, "播放成功");
            nextTime = 0;
            analyticClick(mChannel);
        }

        // Compares channels by reference, so a different object with the same vid counts as a new
        // channel.
        if (mChannel != null && (mChannel != mLastLiveChannel || mLastLiveChannel == null || mPlayerFlag != mLastPlayerFlag)) {
            LogUtil.i(TAG, "analy6.23--channelCurrentEpg = " + mChannelCurrentEpg);
            if (mChannelCurrentEpg == null) {
                channelName = mChannel.name;
            } else {
                if (mPlayerFlag == 1) {
                    if (mCurrentLiveEpg != null) {
                        channelName = mCurrentLiveEpg.title;
                        // Replaying the catch-up program already reported returns here, before
                        // timing restarts and before the last state is updated.
                        if (TextUtils.equals(channelName, mLastPlayBackProgram)) {
                            return;
                        }
                        LogUtil.i(TAG, "analy6.23--name = " + channelName);
                    }
                } else {
                    channelName = mChannelCurrentEpg.title;
                }
                // Queued for 30 s before the program ends, by the wall clock. A program that ends
                // within 30 s gives a negative delay, which Handler treats as now.
                mHandler.sendEmptyMessageDelayed(ANALY_PROGRAM_MSG, ((mChannelCurrentEpg.endTime - System.currentTimeMillis()) - 30 * 1000));
            }
        }

        // The previous program's play is reported when the channel or mode changed. In catch-up
        // this is the previous catch-up program, otherwise the previous live program.
        if(mLastLiveChannel != null && mLastLiveChannel != null && (mChannel != mLastLiveChannel || mPlayerFlag != mLastPlayerFlag)) {
            if (mPlayerFlag == 1) {
                if (mLastPlayBackEpg != null) {
                    LogUtil.i(TAG, "analy6.23--mCurrentLiveEpg = " + mCurrentLiveEpg);
                    analyProgramPlay(mLastPlayBackEpg, mLastLiveType, mLastLiveChannel);
                }
            } else {
                analyProgramPlay(mLastLiveEpg, mLastLiveType, mLastLiveChannel);
            }
        }

        if (mPlayerFlag == 1) {
            if (mCurrentLiveEpg != null) {
                mLastPlayBackEpg = mCurrentLiveEpg;
                mLastPlayBackProgram = mCurrentLiveEpg.title;
                LogUtil.i(TAG, "analy6.23--lastFlagPlayBackProgram = " + mLastPlayBackProgram);
            }
        }
        // Timing restarts for a new channel, any catch-up play, or when none is running. The play
        // record is then saved at once and every minute after.
        if(mLastLiveChannel == null || mChannel != mLastLiveChannel || mPlayerFlag == 1 || mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
            LogUtil.i(TAG, "analy6.23--channelClickJsonObject --- mStartTime --- = " + mStartTime);
            mPauseTime = 0;
            postSaveLastPlayChannel(0);
        }
        if (mLastLiveChannel != null) {
            AlwayAnalytic.sendLastLiveData(ComponentContext.getContext(), mLastLiveChannel.vid, mLastLiveChannel.name, mStartTime / 1000);
        }
        // Records what just started, so the next call can compare against it.
        mLastLiveChannel = mChannel;
        mLastLiveEpg = programNow;
        mLastLiveType = getLiveType();
        mLastPlayerFlag = mPlayerFlag;
    }
    
    /**
     * Only one save is pending at a time, so a new call replaces the schedule.
     */
    private void postSaveLastPlayChannel(int delayMillis) {
        HttpExecutor.cancel(mSavePlayRunnable);
        HttpExecutor.postDelayed(mSavePlayRunnable, delayMillis);
    }
    
    /**
     * Stores name, category, play time and timestamp as JSON under "last_play_time_record".
     * checkLastPlayTimeRecord reads it on the next initArgs.
     */
    private void savePlayTime(String name, String category, long playTime) {
        try {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("category", category);
            object.put("playTime", playTime);
            object.put("timeStamp", TimeUtil.getCurrentTime(mContext));
            
            PreferenceUtil.putString("last_play_time_record", object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Hands the saved record to analyticPlayTime. Missing or malformed JSON is ignored.
     */
    private void checkLastPlayTimeRecord() {
        try {
            String recordStr = PreferenceUtil.getString("last_play_time_record");
            if(!TextUtils.isEmpty(recordStr)) {
                JSONObject object = new JSONObject(recordStr);
                String lastName = object.getString("name");
                String lastCategory = object.getString("category");
                long playTime = object.getLong("playTime");
                long timeStamp = object.getLong("timeStamp");
                
                analyticPlayTime(lastName, lastCategory, playTime, timeStamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Works out the labels and play share of a program play from mStartTime and mPauseTime.
     * Without a program it falls back to the channel name.
     */
    public void analyProgramPlay(EpgProgram epg, ChannelType type, LiveChannel c) {
        long currentTime = System.currentTimeMillis();
        // Uses the shared start and pause times, so the result covers the current timing period.
        long playTime = (currentTime - mStartTime - mPauseTime);

        String programPlayEventLabel = null;
        String categoryId = null;
        String categoryName = null;
        String channelName = null;
        String duration = null;
        String url= null;
        long epgTime = 0;

        if (epg == null) {
            channelName = c.name;
            categoryName = c.name;
            programPlayEventLabel = c.name;
        } else {
            channelName = epg.title;
            categoryName = epg.title;
            programPlayEventLabel = epg.title;
            epgTime = epg.endTime - epg.startTime;
        }

        if(type != null) {
            categoryName = type.name;
            categoryId = "" + type.id;
        }
        
        // The share is played time over program length. For example, 900000 ms of an 1800000 ms
        // program gives 50.
        long percent = 0;
        if (epgTime > 0) {
            percent = Math.round((float)(playTime * 100) / epgTime);
            duration = ""+percent;
        }
        // The current source is read without a null check, so c.sources must exist. A source
        // containing "banFragment" loses its query part.
        url = c.sources[c.sourceIndex];
        if(url.contains("banFragment")){
            final String[] parts = url.split("\\?");
            if (parts.length > 0) {
                url = parts[0];
            }
        }
    }
    
    /**
     * An incomplete record (empty name or category, or a time of 0 or less) is left stored; a
     * complete one is cleared.
     */
    private void analyticPlayTime(String name, String category, long playTime, long lastTime) {
        Map<String, String> params = new HashMap<String, String>();
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(category) || playTime <= 0 || lastTime <= 0) {
            return;
        }
        
        PreferenceUtil.putString("last_play_time_record", "");
    }
    
    /**
     * Runs the program play calculation for the current channel and program.
     */
    public void exitAnalyProgramPlay() {
        if (mChannel != null) {
            analyProgramPlay(mCurrentLiveEpg, mType, mChannel);
        }
    }
    
    /**
     * Arriving from the shop screen is left untouched. Otherwise it marks the shop channel as
     * left.
     */
    public void leaveWatchShopChannel () {
        if (this.mIsFromShopActivity) {  // 从购物中心进入时不处理
            return;
        }
        
        if (!this.mIsLeaveShopChannel) {
            this.mIsLeaveShopChannel = true;
        }
    }
    
    /**
     * 获取当前播放频道的入口信息
     * @return
     */
    public String getEntry() {
        // The entry label is "from|&category|&title". User-defined "网络" channels get a fixed
        // category and title, and favourites a fixed category. It is empty without a category or
        // channel.
        String entry = "";
        
        if (mType != null && mChannel != null) {
            String category = mType.name;
            String title = mChannel.name;
            if ("网络".equals(mChannel.mGName)) {
                category = "用户自定义";
                title = "自定义频道";
            }
            
            if (FAV_TYPE.equals(mType)) {
                category = "我的收藏";
            }
            
            entry = getFrom(mChannel) + "|&" + category + "|&" + title;
        }
        
        return entry;
    }
    
    /**
     * Appends "|&pos" to the entry, or returns pos alone when there is no entry.
     */
    public String getFullEntry(String pos) {
        String fullEntry = getEntry();
        
        if (!TextUtils.isEmpty(fullEntry)) {
            fullEntry += "|&" + pos;
        } else {
            fullEntry = pos;
        }
        
        return fullEntry;
    }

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

    /**
     * 滑动换台时模拟的方向键
     */
    private int mWheelEpgKeyCode = -1;

    /**
     * VJ源播放器
     */
    private VJPlayer mVJPlayer = null;

    /**
     * VJ源地址变化时通知播放器
     */
    private UrlChanged mVJCallback = new UrlChanged() {
        // The address change is posted as FINAL_PLAY_URL, so the player handles it on the handler's
        // thread rather than on the VJ callback thread.
        @Override
        public void onUrlChanged(String url) {
            // The VJ player's new address goes through FINAL_PLAY_URL, so it is set on the handler
            // thread like any other address.
            mHandler.sendMessage(mHandler.obtainMessage(FINAL_PLAY_URL, url));
        }
    };

    /**
     * Opens the settings panel on the given page, if the panel exists.
     */
    @Override
    public void showSetting(String type) {
        if (mSettingController != null) {
            mSettingController.setType(type);
            show("settingController", -1);
        }
    }

    /**
     * Opens the contact panel; the type argument is not used.
     */
    @Override
    public void contact(String type) {
        if (mQQController != null) {
            show("QQController", -1);
        }
    }

    /**
     * Opens the custom channel editor.
     */
    @Override
    public void channelManager(String type) {
        onEditLiveCustom();
    }

    @Override
    public void feedBack(String type) {
        LogUtil.e(TAG, "feedBack" + type);
    }

    /**
     * Must be set before setVideoPlayer or initAd, which both return without it.
     */
    public void setAdBuilder(Builder adBuilder) {
        this.mAdBuilder = adBuilder;
    }

    /**
     * Builds and shows the interaction ad. Any popup and pending popup messages are cleared first,
     * so the two ads are not on screen together.
     */
    public void initAd() {
        if (mAdBuilder == null) return;
        Log.d(TAG, "tvblack pop initAd");
        // Any popup and pending SHOW_POPUPAD and SHOW_REPEAT_POPUPAD messages are cleared before
        // the interaction ad is built.
        PopupAdManager.getInstance(mContext).dismissPopup();
        if (mHandler != null) {
            mHandler.removeMessages(SHOW_POPUPAD);
            mHandler.removeMessages(SHOW_REPEAT_POPUPAD);
        }
        try {
            // Failure, close success, close failure and close all mark the ad as shown and closed.
            // That lets onPrepared schedule popups again.
            mPlayAd = mAdBuilder.adId(AdConfig.INTERACTION_AD_ID).listen(new AdListener() {
                @Override
                public void prepare(boolean b) {
                    Log.d(TAG, "tvblack pop prepare");
                }

                @Override
                public void failure() {
                    Log.d(TAG, "tvblack pop failure");
                    hasShowXfAd = true;
                    hasCloseAd = true;

                }

                @Override
                public void success(String s) {
                    Log.d(TAG, "tvblack pop success");
                    // Success marks the ad as shown only; popups wait until it is closed.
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

            // show is called right after build, and any failure is only logged.
            mPlayAd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the content ad shown in the EPG bar, sized 260 by 100, inside the LiveController
     * container. isLoadAdFinish turns true when prepare reports ready.
     */
    private void initProgramAd() {
        if (mAdBuilder == null) return;
        LiveController.getInstance().bind(this.mContext, getVideoPlayer(), "", this.mHandler);
        // The ready flag is cleared before building, so the old ad's state does not carry over.
        isLoadAdFinish = false;

        mProgramAd = mAdBuilder.adId(AdConfig.CONTENT_AD_ID)
                .viewGroup(LiveController.getInstance().getContainer())
                .listen(new AdListener() {
                    @Override
                    public void prepare(boolean b) {
                        // Only a successful prepare marks the ad ready; SHOW_EPG_WINDOW checks
                        // this flag.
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

    /**
     * Starts counting play time once per instance. The CM build instead marks the interaction ad
     * as shown and closed, so popups are not held back.
     */
    private void startToPrepareAd() {
        if (ComponentContext.isCM) {
            hasShowXfAd = true;
            hasCloseAd = true;
            return;
        }
        // The timer is created once and keeps counting across channels, since nothing here resets
        // playTime.
        if (mAdTimer == null) {
            mAdTimer = new Timer();
            mAdTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Adds 1000 ms a tick. Once playTime reaches mShowAdTime, initAd runs on the
                    // main thread through HttpExecutor.
                    playTime += 1000;
                    if (playTime >= mShowAdTime) {
                        HttpExecutor.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // cancel() inside this Runnable resolves to the enclosing
                                // TimerTask, so the task stops and the ad is built once.
                                initAd();
                                cancel();
                            }
                        });

                    }
                }
            }, 0, 1000);
        }
    }


    /**
     * Property 2 returns the playing channel's player settings; other properties go to the base
     * class. mChannel must be set for property 2.
     */
    @Override
    public Object getSetting(int property) {
        return property == 2 ?
                mChannel.playerSetting : super.getSetting(property);
    }

    /** Fetches today's recommendations off the main thread; the ones still to come wait in time order. */
    private void getRecommendList() {
        final long now = TimeUtil.getCurrentTime(mContext);
        final String day = DAY_FORMAT.format(new Date(now));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking GET of "/recommend" inside ThreadUtil.execute. An empty response leaves
                // the current schedule unchanged.
                String msg = HttpRequester.getInstance(mContext).doGet(ApiConfig.getInstance().getBaseUrl() + "/recommend");
                if (TextUtils.isEmpty(msg)) {
                    return;
                }
                final ArrayList<Recommend> list = new ArrayList<Recommend>();
                try {
                    // Each "time" is appended to today's day key and parsed as China time. For
                    // example, "20:30" becomes today at 20:30, and entries not later than now are
                    // dropped.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH:mm", Locale.CHINA);
                    format.setTimeZone(mChinaZone);
                    JSONArray array = new JSONArray(msg);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        long time = format.parse(day + obj.getString("time")).getTime();
                        if (now < time) {
                            list.add(new Recommend(time, obj.getString("content"), obj.getString("vid")));
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Sorted by time so mRecommendHandler can always take the head of the list.
                Collections.sort(list, new Comparator<Recommend>() {
                    @Override
                    public int compare(Recommend a, Recommend b) {
                        return Long.compare(a.getTime(), b.getTime());
                    }
                });
                // The list is swapped in on mRecommendHandler's own thread. Earlier pending
                // SHOW_RECOMMEND messages are removed so only the new schedule fires.
                mRecommendHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecommendHandler.removeMessages(SHOW_RECOMMEND);
                        mRecommends.clear();
                        mRecommends.addAll(list);
                        if (list.size() != 0) {
                            Recommend first = list.get(0);
                            // The delay is measured with a fresh current time, since the fetch may
                            // have taken a while.
                            mRecommendHandler.sendMessageDelayed(mRecommendHandler.obtainMessage(SHOW_RECOMMEND, first),
                                    first.getTime() - TimeUtil.getCurrentTime(mContext));
                        }
                    }
                });
            }
        });
    }


    /**
     * Maps taps and flings on the video to panels and channel switching. Nothing happens before
     * the first play has started.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Tap zones by thirds of the anchor's height: the top opens seeking in catch-up, the
            // bottom opens time shift, and the middle opens the menu on its right third and the
            // channel list elsewhere.
            if (isInitPlayer) {
                float fY = e.getY();
                float fX = e.getX();
                int screenHeight = mAnchorView.getHeight();
                int screenWidth = mAnchorView.getWidth();
                System.out.println("-------------------->" + screenHeight + "------------>" + screenWidth);


                // Top third: only catch-up with HuiboInfo shows the seek panel.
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
                        // Bottom third: time shift outside catch-up, unless disabled by config or
                        // mUmengChannel.
                        show("timeShiftController");
                    }
                } else {
                    // Middle band, right third: the settings menu variant for this build.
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
                        // Middle band, elsewhere: the channel list, set up as showMainController
                        // does.
                        mMainController.setAutoHideTime(10 * 1000);
                        removeAndSendMessages(SHOW_TIME);
                        if (mShowLiveEpgTipsCount < MAX_SHOW_TIP_TIME) {
                            mHandler.sendEmptyMessageDelayed(SHOW_LIVE_EPG_TIPS, 1000);
                        }
                        if (hasGetPcCustom) {
                            mMainController.loadPushRootsFromAssets();
                        } else {
                            mMainController.loadRootsFromAssets();
                        }
                        show("liveMainController", -1);
                    }

                }
            }
            return true;
        }

        /**
         * Horizontal flings over about 100 scaled px open seek or time shift. Vertical flings over
         * about 70 scaled px open the wheel panel. Horizontal movement is checked first.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isInitPlayer) {

                float x1 = e1.getX();
                float y1 = e1.getY();
                float x2 = e2.getX();
                float y2 = e2.getY();
                // Thresholds are scaled to the screen by ScreenParameter, so the same swipe works
                // at any resolution.
                int moveDistanceX = ScreenParameter.getFitSize(mContext, 100);
                int moveDistanceY = ScreenParameter.getFitSize(mContext, 70);
                float deltaY;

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

                } else if ((deltaY = y2 - y1) > moveDistanceY) {
                    // 向下滑动换台
                    if (mPlayerFlag != 1) {
                        MobclickAgent.onEvent(mContext, "30param_live_count", "上下键换台");
                        // A downward fling acts like the up key and an upward fling like the down
                        // key, both through the wheel panel for 2.5 s.
                        mWheelEpgKeyCode = KeyEvent.KEYCODE_DPAD_UP;
                        show("wheelEpgController", 2500);
                    }

                } else if ((deltaY = y2 - y1) < -moveDistanceY) {
                    // 向上滑动换台
                    if (mPlayerFlag != 1) {
                        MobclickAgent.onEvent(mContext, "30param_live_count", "上下键换台");
                        mWheelEpgKeyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                        show("wheelEpgController", 2500);

                    }

                }
            }

            return true;
        }
    }

    /**
     * 接收直播列表与自定义频道广播
     */
    class ChannelActionReceiver extends BroadcastReceiver {

        /**
         * Reloads PC lists, local test tags or share channels for the matching push action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("debugTag", "action = " + intent.getAction());
            // 接收直播列表
            if ("com.brivelia.live.ACTION.PUSH.TVLIST".equals(intent.getAction())) {
                hasGetPcCustom = initPcCustom();
            } else if ("com.brivelia.live.ACTION.PUSH.LOCALTEST".equals(intent.getAction())) {
                initLocalTest();
            } else if ("com.brivelia.live.ACTION.CUSTOM.TVLIST".equals(intent.getAction())) {
                boolean goFirst = intent.getBooleanExtra("goFirst", false);
                initCustomChannel();
                // After a custom list push, play moves to the first share channel when "goFirst"
                // is set or a non-share channel is playing.
                if (goFirst || !isShareChannel(mChannel)) {
                    setChannelToFirst(CUSTOM_TYPE);
                    changeChannel(mChannel);
                }

            }

        }
    }

    private void initLocalCustomer(File file) {
    }


    /**
     * Resolves one channel address outside the handler. Only the newest task for the still-current
     * channel may act on its result.
     */
    private class ChannelUrlParseTask implements Runnable {
        private long parseTime = 0;
        private LiveChannel channel = null;
        private String sourceUrl = null;

        public ChannelUrlParseTask(LiveChannel channel, String sourceUrl) {
            // Each new task overwrites the static lastParseTime, which marks every older task as
            // stale.
            lastParseTime = System.currentTimeMillis();
            parseTime = lastParseTime;
            this.channel = channel;
            this.sourceUrl = sourceUrl;
        }

        public String resolveUrl(String url) {
            String vid = "";
            if (channel != null) {
                vid = channel.vid;
            }
            LogUtil.i(TAG, "parse-->url = " + url + ",vid= " + vid);
            // ChannelParser receives the channel vid ("" without a channel) along with the
            // address.
            return ChannelParser.parse(vid, url);
        }

        @Override
        public void run() {
            // parseTime is stamped in the constructor, so the check below drops this result once a
            // newer ChannelUrlParseTask has been created.
            // Any running VJ stream is stopped before parsing, so it does not keep playing while
            // the new address resolves.
            stopVJP2P();
            String finalUrl = resolveUrl(sourceUrl);

            PlayEvent.PLAY_PARSE.logMessage("解析后的地址: " + finalUrl);
            // Results without "://", empty results and the listed local address are all turned
            // into "NULL". PLAY_LIVE_URL treats "NULL" as a failure.
            if (TextUtils.isEmpty(finalUrl) || !finalUrl.contains("://")
                    || finalUrl.contains("http://127.0.0.1:9187")) {
                LogUtil.i(TAG, "finalUrl before = " + finalUrl);
                finalUrl = "NULL";
            }

            LogUtil.i(TAG, "finalUrl = " + finalUrl + " time = " + parseTime + " lastParseTime = " +
                    lastParseTime);
            // 频道已切换或已有新的解析任务时不再处理
            if (!liveChannelEquals(channel, mChannel) || parseTime != lastParseTime) {
                return;
            }
            if (finalUrl.startsWith("vjms://")) {
                // VJMS 源
                if (!finalUrl.contains("|")) {
                    // Addresses without a "|" part get "|001" added before playing.
                    finalUrl = finalUrl + "|001";

                }

                // One VJ player is reused until stopVJP2P drops it. Its error listener stops it
                // and goes through onError, so recovery follows the usual path.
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
                // A play call that fails to start is handled like a VJ error.
                boolean state = mVJPlayer.play(finalUrl);
                // A failed start stops the VJ player and, like the error listener above, moves on
                // to another source.
                if (!state) {
                    stopVJP2P();
                    LogUtil.i(TAG, "vjms源播放失败");
                    onError(null, 0, 0);
                }
            } else {
                // The resolved address goes back to mHandler for the checks in PLAY_LIVE_URL.
                mHandler.sendMessage(mHandler.obtainMessage(PLAY_LIVE_URL, finalUrl));
            }
        }
    }

    /**
     * Enter, d-pad centre, space and numpad enter all count as OK.
     */
    private static final boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER // OK键
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Top-row digit keys only; numpad digits are not included.
     */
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
     * Fixed 10 h limit used by startShiftPlay.
     */
    @Override
    public int getShiftDuration() {
        return MAX_SHIFT_POSITION;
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
