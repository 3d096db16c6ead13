package com.brivelia.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.GestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.nagasoft.player.VJPlayer;
import com.tvblack.tv.ad.iface.Ad;
import com.tvblack.tv.utils.Builder;
import com.brivelia.dev.common.util.TimeUtil;
import com.brivelia.dev.common.widget.LoadingPop;
import com.brivelia.dev.common.widget.NoticePop;
import com.brivelia.live.bean.Recommend;
import com.brivelia.live.dtv.DtvHelper;
import com.brivelia.live.controller.BaseLiveController;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.controller.LiveMainController;
import com.brivelia.live.controller.TimeShiftCMController;
import com.brivelia.live.controller.TimeShiftController;
import com.brivelia.live.controller.WheelEpgController;
import com.brivelia.live.db.ChannelType;
import com.brivelia.live.db.EpgProgram;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.db.MainLiveDBHelper;
import com.brivelia.live.huibo.bean.HuiboInfo;
import com.brivelia.live.pop.EditChannelPop;
import com.brivelia.live.pop.EditCustomPop;
import com.brivelia.player.ads.AdsManager;
import com.brivelia.player.ads.DynamicAdsInfo;
import com.brivelia.player.ads.DynamicAdsManager;
import com.brivelia.player.controller.MenuCMController;
import com.brivelia.player.controller.MenuController;
import com.brivelia.player.controller.QQController;
import com.brivelia.player.controller.SeekCMController;
import com.brivelia.player.controller.SeekController;
import com.brivelia.player.controller.SettingController;
import com.brivelia.player.notice.NoticeManager;
import com.zxplayer.base.listener.PlayerListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Coordinates the live player's controllers, pops, broadcasts and timers, and receives their
 * callbacks through the listener interfaces it implements.
 */
public class LiveControllerManager extends BaseLiveController implements LoadingPop.ILoadingControl, NoticePop.INoticeControl, LiveMainController.LiveControlListener, TimeShiftController.ShiftControl, WheelEpgController.WheelEpgListener, PlayerListener {
    private static final String PAGE_NAME = "LIVE_PLAYER";
    private static final String TYPE_ROOT_FROM = "type_root_from";
    private static final int CHANGE_SOURCE_DELAY = 50;
    private static final int CHANGE_CHANNEL_DELAY = 50;

    /**
     * Message codes for Message.what. Any two codes switched on by the same handler must stay
     * distinct, or one case will take the other's messages.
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
    public static final int PLAY_PLAYBACK_URL = 23;
    public static final int FINAL_PLAY_URL = 26;
    private static final int PARSE_TS_URL = 24;
    private static final int PLAY_TS_URL = 25;

    private static final int AUTO_CHANGE_SOURCE = 51;
    /**
     * Bounds and step are in milliseconds. Stepping from 8000 by 5000 reaches 38000 exactly,
     * through the seven values 8000, 13000, 18000, 23000, 28000, 33000 and 38000.
     */
    private static final int MIN_AUTO_CHANGE_SOURCE_TIME = 8000;
    private static final int MAX_AUTO_CHANGE_SOURCE_TIME = 38000;
    private static final int BUFFER_AUTO_CHANGE_SOURCE_TIME = 10 * 1000;
    /**
     * One minute: 1 × 60 × 1000 = 60000 ms.
     */
    private static final int NEXT_EPG_SPEC_TIME = 1 * 60 * 1000;
    private static final int AUTO_CHANGE_SOURCE_TIME_STEP = 5000;
    private static final int SHOW_EPG_WINDOW = 30;
    private static final int HIDE_EPG_WINDOW = 31;

    private static long lastParseTime;
    private static final int GET_RECOMMEND = 50;

    private static Handler mTaskHandler;
    private static String ERROR_URL;

    /**
     * A fixed zone, so times are reckoned in Asia/Shanghai whatever zone the device uses.
     */
    private TimeZone mChinaZone = TimeZone.getTimeZone("Asia/Shanghai");
    private Context mContext = null;
    private LiveMainController mMainController = null;
    private TimeShiftController mTsController = null;
    private TimeShiftCMController mTsCMController = null;
    private SeekController mSeekController = null;
    private SeekCMController mSeekCMController = null;
    private WheelEpgController mWheelEpgController = null;
    private ArrayList<LiveChannel> mAllChannels = new ArrayList<LiveChannel>(); // 得到所有可播放频道的列表
    private ArrayList<LiveChannel> mHideChannels = new ArrayList<LiveChannel>(); // 隐藏的频道列表,包含认证不通过的频道
    private ArrayList<ChannelType> mAllTypes = new ArrayList<ChannelType>();
    private ArrayList<String> mHotChannelVid = new ArrayList<String>();// 热门频道的vid
    private ArrayMap<EpgProgram, HuiboInfo> mHuiboMap = new ArrayMap<EpgProgram, HuiboInfo>(); // 所有回播信息
    private ChannelType mType = ALL_TYPE;
    private int mWheelEpgKeyCode = -1;
    private String mAreaName = null;

    private MainLiveDBHelper mLiveDBHelper = null;
    private String mKeyNumString = "";

    private VJPlayer mVJPlayer = null;
    public HuiboInfo mHuibo = null;
    private int mSpeed = 0;

    private EditChannelPop mEditChannelPop = null;
    private EditCustomPop mEditCustomPop = null;
    private boolean isReverseUpDown = false;
    private boolean isReverseLeftRight = false;
    private long mReserveChangeTime = 0;

    private String mEpgLocalPath = null;

    private GestureDetector mGestureDetector = null;

    private boolean isShowChannelNo = false;

    private String mPushUrl = null; // 推送搜索的url

    private String mResumeUrl = null;
    private int mShiftPosition = 0;
    private boolean mLiveMainShowing = false; // 时移的状态下，显示浮层的时候为true，隐藏的时候为false

    private boolean isBuffering = false; // 是否在正在缓冲状态，是的话，应该屏蔽一些按键到按完前一个的状态

    private ArrayList<Recommend> mRecommends = new ArrayList<Recommend>();
    private ArrayList<Integer> mInvalidLiveSources = new ArrayList<Integer>(); // 直播无效源
    private ArrayList<Integer> mInvalidTsSources = new ArrayList<Integer>(); // 时移无效源

    private boolean isInitPlayer = false; // 调用播放器初始化的方法了没有

    private String mHuiKanEpgName = null;
    private String mOriginPlayUrl = null;
    public static final String LAST_CHANNEL_TYPE_ID = "last_channel_type_id";
    public static final String LAST_LIVE_QUALITY = "last_live_quality";
    private long mPlayTime = 0;

    private boolean isInitData = false; // 数据库初始化，等于true才获取直播预约数据
    private boolean isInitSuccess = false; // 是否初始化成功，只有初始化成功才上报
    public static final int SHOW_CHANNEL_TIME = 1600;
    private int mSeekPosition = 0;
    private long mChannelPlayTime = 0;
    private boolean isShowTips = false;
    private boolean isShowEpgTips = false;
    private int mShowLiveTipsCount = 0;
    private int mShowLiveEpgTipsCount = 0;
    private static final int MAX_SHOW_TIP_TIME = 2;

    /**
     * Starts at the lower bound of the auto source change range.
     */
    private int mAutoChangeSourceTime = MIN_AUTO_CHANGE_SOURCE_TIME;

    private static final int NEED_FUTURE_EPG = 33;
    public static final int UPDATE_EPG_HHHH = 32;
    private boolean hasGetPcCustom = false;

    private int mChangeCount = 0;

    private int mPlaySuccessCount = 0;

    public boolean mIsFromShopActivity = false;

    public boolean mIsLeaveShopChannel = true;
    public boolean mIsWatchExitShopChannel = false;

    private boolean mIsShowPopupAd = true;

    private boolean mIsRepeatShow = true;
    /**
     * Ten hours in milliseconds: 3600 × 1000 × 10 = 36,000,000, which is well within int range.
     */
    private static final int MAX_SHIFT_POSITION = 3600 * 1000 * 10;
    private long changeTime = 0;
    private LiveChannel mLastLiveChannel = null;
    private EpgProgram mLastLiveEpg = null;
    private EpgProgram mChannelCurrentEpg = null;
    private ChannelType mLastLiveType = null;
    private ChannelType mCurrentLiveType = null;
    private EpgProgram mLastPlayBackEpg = null;

    private boolean hasShowTip = false; // 播放成功位无效链接浮层结束


    private boolean isShowAds = false; // 是否正在播放锱铢预加载广告

    private LiveChannel mWatchShopLiveChannel = null;
    private long mStartWatchTime = 0;
    private int audioIndex = 0;

    private boolean mIsFristShowOkNotice = true;

    public static final String SHOW_AD_ACTION = "com.brivelia.live.reserve.ShowADReceiver";
    public static final String HIDE_AD_ACTION = "com.brivelia.live.reserve.HideADReceiver";

    public static final ChannelType CUSTOM_TYPE;
    public static final ChannelType ADD_SHARE_TYPE;
    public static final ChannelType FAV_TYPE;
    public static final ChannelType HOT_TYPE;
    public static final ChannelType CITY_TYPE;
    public static final ChannelType ALL_TYPE;
    public static final ChannelType DTV_TYPE;
    public static final ChannelType LOCAL_TYPE;
    public static final ChannelType VIP_TYPE;

    private static final String TAG;
    private static final SimpleDateFormat DAY_FORMAT;
    private static boolean ENABLE_AUTO_TEST_SOURCE = false;
    private boolean mIsFromThird = false;

    private String mArea = null;

    /**
     * Built-in type ids are negative and must stay unique among themselves: -99, -100 to -105,
     * -200 and -201.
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
     * Stores the speed sent with the speed broadcast.
     */
    class SpeedChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("live.intent.action.Speed_Changed_BROADCAST".equals(action)) {
                // A broadcast without a SPEED extra resets the speed to 0.
                mSpeed = intent.getIntExtra("SPEED", 0);
            }

        }

    }

    private long mPauseTime;

    /**
     * A push request stores the url and replays the current channel.
     */
    class PushPlayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivelia.live.ACTION.PUSH.PLAY".equals(action)) {
                // Set before changeChannel so the replay can see it. It is null when the intent
                // carries no url extra.
                mPushUrl = intent.getStringExtra("url");
                changeChannel(mChannel);
            }
        }
    }

    private String mAdsData;
    private MenuCMController mMenuCMController;
    private MenuController mMenuController;
    private Builder mAdBuilder;
    private Timer mAdTimer;
    private QQController mQQController;
    private ImageView mWelcomeView;

    /**
     * Hides the dynamic ad when the hide broadcast arrives.
     */
    class HideAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (HIDE_AD_ACTION.equals(action)) {

                // The flag is cleared even when the ad manager or ad info is not ready yet, so the
                // state never stays stuck at showing.
                isShowAds = false;
                if(mDynamicAdsManager != null && mDynamicAdsInfo != null){
                    mDynamicAdsManager.setAdsVisible(mDynamicAdsInfo,false);
                }
            }
        }
    }

    /**
     * Passes the extras of the show broadcast on as the new ad data.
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
    private int mLastPlayerflag;


    public static final String CUSTOM_TVLIST_ACTION = "com.brivelia.live.ACTION.CUSTOM.TVLIST";
    public static final String PUSH_LOCALTEST_ACTION = "com.brivelia.live.ACTION.PUSH.LOCALTEST";
    public static final String PUSH_TVLIST_ACTION = "com.brivelia.live.ACTION.PUSH.TVLIST";

    private NoticeManager mNoticeManager;

    private HideAdReceiver mADHideBroadCastReceiver;
    private ShowAdReceiver mADShowBroadCastReceiver;
    private SpeedChangedReceiver mSpeedReceiver;
    private PushPlayReceiver mPushRecevier;
    private ChannelActionReceiver mTvListPushReceiver;

    private AdsManager mAdsManager;
    private  DynamicAdsInfo mDynamicAdsInfo;
    private DynamicAdsManager mDynamicAdsManager;
    private String mFinalUrl;

    //精选广告
    private Ad mPlayAd;
    private String mLastPlayBackProgram;
    private DtvHelper mDTVHelper;

    private long mStartTime;

    private Timer mOldTimer;
    private int mSecond;
    private Timer mOldBuffTimer;
    private long mStartBuffTime;
    private boolean mIsBuff;

    private int mBuffchangeCount;
    private Ad mProgramAd;
    private int mErrorCode;
    private int mBuffTime;
    private Bundle mBundle;
    private boolean mIsPreparedShowAd;
    private long mControllerShowTime;

    private EpgProgram mCurrentLiveEpg;

    private static final int CURRENT_EPG = 0;
    /**
     * An index offset of one from CURRENT_EPG.
     */
    private static final int FUTURE_EPG = CURRENT_EPG + 1;

    private long nextTime = 0;

    private ViewGroup mAnchorView = null;

    /**
     * Handles recommendation messages on the main thread. GET_RECOMMEND starts a fetch.
     * SHOW_RECOMMEND shows one entry and arms the timer for the next one that is still due.
     */
    private Handler mRecommendHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_RECOMMEND:
                    getRecommendList();
                    break;
                case SHOW_RECOMMEND:
                    Recommend r = (Recommend) msg.obj;
                    // The shown entry is removed by equals. If it is no longer in the list,
                    // nothing is removed and the rest still proceeds.
                    mRecommends.remove(r);
                    // 重新触发定时器
                    if (mRecommends.size() != 0) {
                        // Expiry is judged against TimeUtil.getServerTime, not the device clock.
                        long now = TimeUtil.getServerTime(mContext);
                        Recommend next = null;
                        // Only the head of the list is checked. The loop drops head entries whose
                        // time has passed and stops at the first one still in the future, so
                        // entries behind it are not checked here.
                        while (mRecommends.size() != 0) {
                            next = mRecommends.get(0);
                            if (now < next.getTime()) {
                                break;
                            }
                            // 过期，
                            mRecommends.remove(next);
                            next = null;
                        }
                        // next is non-null only when the loop broke on a future entry. If every
                        // remaining entry had expired, the list is now empty and no timer is set.
                        if (next != null) {
                            // The delay is always positive because the loop only keeps an entry
                            // with now < getTime(). For example, now = 1000 and getTime() = 6000
                            // gives a delay of 5000 ms.
                            sendMessageDelayed(mRecommendHandler.obtainMessage(SHOW_RECOMMEND, next), next.getTime() - now);
                        }
                    }
                    NoticePop noticePop = LiveController.getInstance().getNoticePop(mContext, LiveControllerManager.this);
                    // The notice is shown only when the pop exists and is not already showing. A
                    // recommendation that arrives while a notice is up is still removed from the
                    // list and is not shown later.
                    if (noticePop != null && (noticePop == null || !noticePop.isShowing())) {
                        // A pending hide from an earlier recommendation is cancelled so it cannot
                        // close this new notice.
                        removeMessages(HIDE_RECOMMEND);
                        noticePop.setNoticeFlag(0);
                        noticePop.setNoticeMessage(r.getContent(), null);
                        // The recommendation is attached to the pop so pop callbacks can get back
                        // the entry that was shown.
                        noticePop.setNoticeObject(r);
                        LiveController.getInstance().showNotice(mContext, mAnchorView);
                    }
                    break;
            }
        }
    };
}
