/*
 * Runs full-screen live TV playback. onCreate sets up the ad SDK, decides whether to show the
 * guide page, builds the LiveControllerManager and starts the native so server; the server's
 * completion callback runs setupPlayer. setupPlayer binds the VideoView to the controller, applies
 * intent extras, starts the speed and backup services, loads exit-dialog data, disables the
 * keyguard and schedules a daily task, and finish undoes most of this. dispatchKeyEvent handles
 * Back while live: it opens the shop dialog, dismisses a popup or shows an exit dialog. Those
 * dialogs rotate through ExitInfo entries parsed from server JSON, and BaseActivity's play, seek
 * and channel callbacks are forwarded to the controller.
 */
package com.brivelia.live;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.tvblack.tv.ad.iface.Ad;
import com.tvblack.tv.ad.iface.AdListener;
import com.tvblack.tv.utils.Builder;
import com.tvblack.tv.utils.TVBADManager;
import com.tvblack.tv.utils.TvBlackDebug;
import com.umeng.analytics.MobclickAgent;
import com.brivelia.AppConfig;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.autofitviews.RelativeLayout;
import com.brivelia.common.analytics.EventTracker;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.bgtask.BackupService;
import com.brivelia.dev.common.bgtask.SoketSpeedService;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.time.TimeUtil;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.util.ChannelHelper;
import com.brivelia.dev.common.util.DeviceInfo;
import com.brivelia.dev.common.util.HintUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.widget.Toast;
import com.brivelia.live.ad.AdConfig;
import com.brivelia.live.bean.ExitInfo;
import com.brivelia.live.base.BaseActivity;
import com.brivelia.live.controller.LiveController;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.live.dialog.ExitDialog;
import com.brivelia.live.dialog.ShopDialog;
import com.brivelia.live.helper.BootPageHelper;
import com.brivelia.live.helper.ExitHelper;
import com.brivelia.live.popupad.PopupAdManager;
import com.brivelia.live.reserve.AppListenerReceiver;
import com.brivelia.live.widget.ProgramPop;
import com.brivelia.player.Media.VideoView;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;
import com.stats.DailyTask;
import com.zxplayer.base.controller.ControllerManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VstLiveActivity extends BaseActivity {

    private static final String TAG = "VstLiveActivity";
    /**
     * brands on which the boot page is never shown
     */
    private final static String[] blockedBrands = {"nibiru"};
    /**
     * Created when the activity is constructed, so it posts to the main thread; finish clears
     * every callback queued on it.
     */
    private Handler handler = new Handler();
    private Context context;
    private VideoView videoView;
    public ControllerManager playerController;
    /**
     * Decided once in onCreate and reset to false by the first onResume that launches the guide
     * page, so the guide page opens at most once per activity instance.
     */
    private boolean showBootPage = false;
    /**
     * Set true by setupPlayer and loadStartupData and false by finish; isPlayerReady exposes it.
     */
    private boolean playerReady = false;
    private boolean soLoaded = false;
    /**
     * Held from setupPlayer until finish re-enables it, so the lock screen stays off only while
     * this activity is running.
     */
    private KeyguardManager.KeyguardLock keyguardLock = null;
    /**
     * Opens a 1500 ms window after the first Back in onBackPressed; a second Back inside the
     * window ends the process.
     */
    boolean backPressedOnce = false;
    /**
     * Taken before super.onCreate so the 5-second grace period in dispatchKeyEvent counts from the
     * very start of creation.
     */
    private long startTime = 0;
    private ExitDialog exitDialog;
    private ExitInfo currentExitInfo;// 退出挽留数据
    private ExitInfo pendingExitInfo;// 挽留框隐藏后,下次显示时替换为这个内容.
    /**
     * A value of -1 means no entry has been picked yet; nextExitInfo moves it to 0 on the first
     * call and then advances it round-robin.
     */
    private int exitInfoIndex = -1;
    /**
     * Rebuilt by loadExitInfo on worker threads and read by nextExitInfo; both methods are
     * synchronized on the activity, so a rebuild and an index move never interleave.
     */
    private ArrayList<ExitInfo> exitInfoList = new ArrayList<>();

    public LiveControllerManager liveControllerManager;
    private View videoTsTip; // tips view

    public RelativeLayout parentLayout;
    private ImageView bannerImage;
    private ShopDialog shopDialog;
    /**
     * The second-press window for handleBackPress, reset 1500 ms after the first press by a
     * callback on handler.
     */
    private boolean exitConfirmPending;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    private AppListenerReceiver appListenerReceiver;

    /**
     * Refreshed from PopupAdManager on each live Back press in dispatchKeyEvent before its
     * visibility is checked.
     */
    public PopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live);
        EventTracker.getInstance().track(getPageName());
        this.context = this;

        // The ad manager and builder exist only when ads are enabled; otherwise adBuilder stays
        // null and initTvBlackAd does nothing.
        if (ComponentContext.mIsAdEnable) {
            TvBlackDebug.setDebug(false);
            tvBlackAdManager = TVBADManager
                    .getManager(this, AdConfig.appKey, ChannelHelper.getChannel(this, "live_91vst"));
            adBuilder = tvBlackAdManager.creadBuilder();
        }
        // The preference and the helper must both allow the boot page; the brand loop and the CM
        // check below can only turn it off, never back on.
        showBootPage = PreferenceUtil.getBoolean("is_show_bootpage", true)
                && BootPageHelper.shouldShow(this);

        for (String brand : blockedBrands) {

            // Both sides are lower-cased, so the brand match ignores case.
            if (brand.toLowerCase().equals(android.os.Build.BRAND.toLowerCase())) {
                showBootPage = false;
                break;
            }
        }
        if (ComponentContext.isCM) {
            showBootPage = false;
        }
        LogUtil.i(TAG, "isShowBootPage = " + showBootPage);

        liveControllerManager = new LiveControllerManager(this);
        // In CM builds the controller gets no ad builder at all, even when ads are enabled.
        if (!ComponentContext.isCM) {
            liveControllerManager.setAdBuilder(adBuilder);
        }
        // playerController and liveControllerManager point to the same object, which is why the
        // overrides below can cast after an instanceof check.
        playerController = liveControllerManager;

        videoView = findViewById(R.id.videoView_live);
        videoView.setEnabled(true);
        ChannelParser.setTouchMode(videoView.isInTouchMode());

        // A view in touch mode marks the device as not a TV; this code only ever clears
        // AppConfig.isTvMode and never sets it.
        if (videoView.isInTouchMode()) {
            AppConfig.isTvMode = false;
        }

        // setupPlayer runs only inside this callback, so parentLayout, bannerImage and videoTsTip
        // stay null until the so server completes. The banner methods check for that null.
        SoManagerUtil.startSoServer(this, new SoManagerUtil.OnCompleteListener() {
            @Override
            public void onComplete() {
                LogUtil.i(TAG, "PlayerUtils-->init");

                onSoInitialized();

                MobclickAgent.onEvent(VstLiveActivity.this, "live_xiaowei_so_version",
                        ChannelParser.getSoVersion());
                setupPlayer();
            }
        });

        // The exit ad is built at once and does not wait for the so server.
        initTvBlackAd();
    }

    @Override
    public void onBackPressed() {
        // A second press within 1500 ms ends the whole process with System.exit instead of
        // finishing the activity, so finish's teardown is skipped on this path.
        if (backPressedOnce) {
            System.exit(0);
        } else {
            Toast.makeText(this, "再按一次退出软件", android.widget.Toast.LENGTH_LONG).show();
            backPressedOnce = true;
            // The reset runs on HttpExecutor's scheduler, not on handler, so finish's
            // removeCallbacksAndMessages does not cancel it.
            HttpExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 1500L);
        }
    }

    private void setupPlayer() {
        // The so model and type become readable only after the so server has started, so they are
        // copied into AppConfig here and not in onCreate.
        AppConfig.soModel = ChannelParser.getSoModel();
        AppConfig.soType = ChannelParser.getSoType();
        parentLayout = findViewById(R.id.rlayout_parent);
        bannerImage = findViewById(R.id.img_400);
        videoView.requestFocus();
        videoTsTip = findViewById(R.id.video_ts_tip);
        playerReady = true;

        // The view is attached before handleIntent, so the arguments from the launch intent reach
        // a controller that already holds its player.
        playerController.setVideoPlayer(videoView);
        handleIntent(getIntent());
        startService(new Intent(this, SoketSpeedService.class));
        // 启动后备线路服务
        Intent intentService = new Intent(context.getApplicationContext(), BackupService.class);
        context.startService(intentService);
        // This sets playerReady again and, once the boot page preference is false, posts
        // startToPlay.
        loadStartupData(VstLiveActivity.this);
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock screen is suppressed while the activity plays; finish calls reenableKeyguard to
        // restore it.
        keyguardLock = km.newKeyguardLock("");
        keyguardLock.disableKeyguard();

        scheduleDailyTask();

    }

    /**
     * 定时任务
     *
     **/

    private void scheduleDailyTask() {
        // Computes the delay until just after the next midnight in UTC+8 and re-arms itself after
        // each run. Example: at 23:00 local, currentDayTime is 82,800,000 ms, so restTime is
        // 3,600,000 + 300,000 plus up to 300,000 of jitter, a delay of 65 to 70 minutes.
        try {
            // The value is treated as epoch milliseconds; adding 28,800,000 ms shifts it by eight
            // hours before taking the remainder of a day.
            long serverTime = TimeUtil.getCurrentTime(VstLiveActivity.this);
            long localTime = serverTime + 28800000L; // 东八区的时间
            long currentDayTime = localTime % 86400000L; // 当天过了的毫秒
            long restTime = 86400000L - currentDayTime + 300000L
                    + (long) (300000.0 * Math.random()); // 当天剩余毫秒 + 五分钟（保证执行时已经是第二天） + 随机 (0, 5 * 60 *
            // 1000) 的时间。

            Log.d("sean", "delayTime = " + restTime);

            runDelayed(new Runnable() {
                @Override
                public void run() {
                    DailyTask.execute(context);
                    // The task re-arms itself from inside the posted runnable, so the chain
                    // repeats daily without the stack growing.
                    scheduleDailyTask();
                }
            }, restTime);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public boolean isPlayerReady() {
        return playerReady;
    }

    /**
     * Positions and sizes are given on a design grid and scaled to the screen by ScreenParameter.
     * The method does nothing before setupPlayer has found bannerImage.
     */
    public void showTopBanner() {
        if (bannerImage == null) {
            return;
        }
        bannerImage.setVisibility(View.VISIBLE);
        bannerImage.setBackgroundResource(R.drawable.bg_400);
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
        lp.leftMargin = ScreenParameter.getFitWidth(this, 454);
        lp.topMargin = ScreenParameter.getFitHeight(this, 612);
        lp.width = ScreenParameter.getFitWidth(this, 826);
        lp.height = ScreenParameter.getFitHeight(this, 95);
        bannerImage.setLayoutParams(lp);
    }

    /**
     * Uses the same layout scheme as showTopBanner, with a different image placed near the
     * bottom-left of the design grid.
     */
    public void showDeviceBanner() {
        if (bannerImage == null) {
            return;
        }
        bannerImage.setVisibility(View.VISIBLE);
        bannerImage.setBackgroundResource(R.drawable.ic_hqgw_device);
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) bannerImage.getLayoutParams();
        lp.leftMargin = ScreenParameter.getFitWidth(this, 48);
        lp.topMargin = ScreenParameter.getFitHeight(this, 644);
        lp.width = ScreenParameter.getFitWidth(this, 387);
        lp.height = ScreenParameter.getFitHeight(this, 59);
        bannerImage.setLayoutParams(lp);
    }

    public void hideBanner() {
        if (bannerImage != null) {
            bannerImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (isLoading) {
            initSoServer(VstLiveActivity.this);
        }
    }

    /**
     * This can run several times: from setupPlayer and after every initSoServer completion. Each
     * run may post playback, request the location and, with ads on, reload exit data.
     */
    private void loadStartupData(final Context ctx) {
        playerReady = true;

        // A false preference means the boot page was already handled, so playback starts at once;
        // while it is still true, this method starts no playback.
        if (!PreferenceUtil.getBoolean("is_show_bootpage", true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    liveControllerManager.startToPlay();
                }
            });
        }

        // request the location and store the province name

        DeviceInfo.requestLocation(ctx, new SoManagerUtil.OnCompleteListener() {
            @Override
            public void onComplete() {
                String provinceName = DeviceInfo.getProvince(ctx);
                if (PreferenceUtil.getString("province") == null && !TextUtils
                        .isEmpty(provinceName)) {
                    if (provinceName.contains("省")) {
                        provinceName = provinceName.replace("省", "");
                    } else if (provinceName.contains("市")) {
                        provinceName = provinceName.replace("市", "");
                    }
                    LogUtil.i(TAG, "provinceName = " + provinceName);
                    PreferenceUtil.putString("province", provinceName);
                }
            }
        });

        // 读取退出框数据

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (ComponentContext.mIsAdEnable) {

                    // Called from a worker thread; the null check inside registerPackageReceiver
                    // keeps repeated runs from adding a second receiver.
                    registerPackageReceiver();

                    // If the first load finds no JSON, a second worker retries up to 10 times at
                    // one-second intervals, for roughly ten seconds in total.
                    if (!loadExitInfo()) {
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < 10; i++) {
                                    if (loadExitInfo()) {
                                        LogUtil.i("exit info has been fetched ");
                                        break;
                                    } else {
                                        LogUtil.e("exit info is null");
                                    }
                                    // The sleep also follows the last failed attempt, and an
                                    // interrupt is swallowed, so the loop simply carries on.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Throwable t) {

                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 获取服务端的数据
     */
    private synchronized boolean loadExitInfo() {
        // Returns true whenever the JSON string is non-empty, even if parsing throws partway. In
        // that case the list keeps whatever entries were added after the clear, and
        // currentExitInfo is not updated.
        String exitJson = ChannelParser.getExitJson();
        LogUtil.i(TAG, "exitJson = " + exitJson);
        if (!TextUtils.isEmpty(exitJson)) {
            try {
                JSONArray exitArray = new JSONArray(exitJson);
                // The list is replaced rather than appended to, but exitInfoIndex is kept.
                // Example: with index 2 and a new list of size 2, the next pick is (2+1)%2 = 1.
                exitInfoList.clear();
                for (int k = 0; k < exitArray.length(); k++) {
                    JSONObject jsonObj = exitArray.getJSONObject(k);
                    // The opt getters return 0 or an empty string for missing keys, so absent
                    // fields never throw here.
                    int app = jsonObj.optInt("app");
                    String minLogo = jsonObj.optString("min_logo");
                    String bg = jsonObj.optString("bg");

                    String title = jsonObj.optString("title");
                    String titleId = jsonObj.optString("titleId");
                    String subTitle = jsonObj.optString("subTitle");
                    String score = jsonObj.optString("score");
                    String action = jsonObj.optString("action");
                    String extras = jsonObj.optString("extras");
                    String pkname = jsonObj.optString("pkname");
                    String apkurl = jsonObj.optString("apkurl");
                    int focusOnDown = jsonObj.optInt("focusOnDown");
                    String channelVid = jsonObj.optString("channelVid");

                    String appname = jsonObj.optString("appname");
                    String applogo = jsonObj.optString("applogo");
                    // A missing or empty data array leaves items as an empty list, never null. The
                    // ad dialog's placeholder info is the case that uses null.
                    JSONArray exitTopArray = jsonObj.optJSONArray("data");

                    ExitInfo exitInfo = new ExitInfo(app, minLogo, bg, title, titleId, subTitle,
                            score, action, extras, pkname, apkurl, channelVid, appname, applogo);
                    exitInfo.focusOnDown = focusOnDown;
                    exitInfo.items = new ArrayList<>();
                    if (exitTopArray != null && exitTopArray.length() > 0) {
                        LogUtil.i(TAG, "exitTop --- = " + exitTopArray.length());
                        for (int j = 0; j < exitTopArray.length(); j++) {
                            JSONObject jobj = exitTopArray.optJSONObject(j);
                            String icon = jobj.optString("icon");
                            String titleItem = jobj.optString("title");
                            String titleIdItem = jobj.optString("titleId");
                            String subTitleItem = jobj.optString("subTitle");
                            String scoreItem = jobj.optString("score");
                            String actionItem = jobj.optString("action");
                            String extrasItem = jobj.optString("extras");
                            String pknameItem = jobj.optString("pkname");

                            // ExitInfoItem is an inner class, so each item is created bound to its
                            // enclosing exitInfo.
                            ExitInfo.ExitInfoItem exitInfoItem =
                                    exitInfo.new ExitInfoItem(icon,
                                            titleItem, titleIdItem, subTitleItem, scoreItem,
                                            actionItem, extrasItem, pknameItem);
                            exitInfo.items.add(exitInfoItem);
                        }
                        LogUtil.i(TAG, "exitTop--size --- = " + exitInfo.items.size());
                    }
                    exitInfoList.add(exitInfo);
                }
                // Only dialogs created after this point see the new current entry; dialogs that
                // already exist get newer data through pendingExitInfo when they are dismissed.
                currentExitInfo = nextExitInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Round-robin over the list. Example with 3 entries: -1 becomes 0, then 1, 2, 0. It returns
     * null on an empty list and leaves the index unchanged.
     */
    private synchronized ExitInfo nextExitInfo() {
        if (exitInfoList == null || exitInfoList.size() <= 0) {
            return null;
        }
        if (exitInfoIndex < 0) {
            exitInfoIndex = 0;
        } else {
            exitInfoIndex = (exitInfoIndex + 1) % exitInfoList.size();
        }
        return exitInfoList.get(exitInfoIndex);
    }

    private void initSoServer(final Context ctx) {

        // The server gets the application context, but the completion hands the original ctx to
        // loadStartupData.
        SoManagerUtil.startSoServer(ctx.getApplicationContext(), new SoManagerUtil.OnCompleteListener() {
            @Override
            public void onComplete() {
                loadStartupData(ctx);
            }
        });
    }

    private void handleIntent(Intent intent) {

        // Extras are forwarded only when present; an intent without extras leaves the controller's
        // arguments as they were.
        Bundle bundle = intent.getExtras();
        LogUtil.i(TAG, "initData-->bundle = " + bundle + " this = " + this);
        if (bundle != null) {
            playerController.setArguments(bundle);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest launch intent, not the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i(TAG, "onResume-->isShowBootPage = " + showBootPage);
        // The guide page opens only when the flag is set, the view is not in touch mode and the
        // API level is not 26. Clearing the flag makes later resumes take the else branch.
        if (showBootPage && videoView != null && !videoView.isInTouchMode()
                && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {

            Log.d(TAG, "isShowBootPage  show bootPage");
            Intent intent = new Intent(this, GuidePageActivity.class);
            startActivity(intent);
            showBootPage = false;
        } else {
            // Posted so the controller's resume runs after onResume returns. When there is no
            // controller, the boot page preference is marked false, so loadStartupData starts
            // playback directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playerController != null) {
                        LogUtil.i(TAG, "mControllerManager.onResume()-->");
                        playerController.onActivityResume();
                    } else {
                        if (PreferenceUtil.getBoolean("is_show_bootpage", true)) {
                            PreferenceUtil.putBoolean("is_show_bootpage", false);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i(TAG, "onPause");
        // Posted for the same reason as in onResume; the null check covers a controller that is
        // not set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playerController != null) {
                    playerController.onActivityPause();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean onExitRequested() {
        // finish is posted rather than called directly, and returning true tells BaseActivity the
        // request was handled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        return true;
    }

    @Override
    protected boolean onChannelSwitch(boolean up) {
        // The controller receives the negation of up; the same inversion appears in
        // handleLeftRight.
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).changeChannel(!up);
            return true;
        }
        return super.onChannelSwitch(up);
    }

    @Override
    protected boolean onSourceSwitch() {
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).changeSource();
            return true;
        }
        return super.onSourceSwitch();
    }

    @Override
    protected boolean onDecodeTypeSelected(String type) {
        if (playerController instanceof LiveControllerManager) {
            try {
                ((LiveControllerManager) playerController).changeDecodeType(Integer.parseInt(type));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return super.onDecodeTypeSelected(type);
            }
        }
        return super.onDecodeTypeSelected(type);
    }

    @Override
    protected boolean onScaleSelected(String scale) {
        if (playerController instanceof LiveControllerManager) {
            try {
                ((LiveControllerManager) playerController).changeScaleSize(Integer.parseInt(scale));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return super.onScaleSelected(scale);
            }
        }
        return super.onScaleSelected(scale);
    }

    @Override
    protected boolean onSeekForward(long offset) {
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).seek((int) offset);
            return true;
        }
        return super.onSeekForward(offset);
    }

    @Override
    protected boolean onSeekTo(long position) {
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).seekTo((int) position);
            return true;
        }
        return super.onSeekTo(position);
    }

    @Override
    protected boolean onPlayRequested() {
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).vuiPlay();
            return true;
        }
        return super.onPlayRequested();
    }

    @Override
    protected boolean onPauseRequested() {
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).vuiPause();
            return true;
        }
        return super.onPauseRequested();
    }

    @Override
    public boolean onShowMainController() {
        if (playerController instanceof LiveControllerManager) {
            ((LiveControllerManager) playerController).showMainController();
            return true;
        }
        return super.onShowMainController();
    }

    @Override
    public void finish() {

        // super.finish runs first and the teardown after it. All teardown shares one try, so an
        // exception stops the remaining steps and is only printed.
        super.finish();
        try {
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
            }

            // Called on every finish; the receiver field is not cleared afterwards.
            unregisterPackageReceiver();
            ExitHelper.getInstance(context).release();
            handler.removeCallbacksAndMessages(null);

            PopupAdManager.getInstance(this).clearHandler();

            if (videoView != null) {
                videoView.stop();
            }
            playerReady = false;
            // Used only in the log line below.
            boolean isFromThird = false;
            try {
                stopService(new Intent(this, SoketSpeedService.class));
                stopService(new Intent(this, BackupService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When there is no controller or playback came from a third party, the whole so
            // manager exits; otherwise only its server stops. The static reference is cleared in
            // both cases.
            if (liveControllerManager == null || liveControllerManager.isFromThird()) {
                isFromThird = true;
                SoManagerUtil.exit();
            } else {
                SoManagerUtil.stopSoServer();
            }
            SoManagerUtil.sSoManager = null;
            LogUtil.i(TAG, "isFromThird =  " + isFromThird);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showTsTip() {
        videoTsTip.setVisibility(View.VISIBLE);
    }

    public void hideTsTip() {
        videoTsTip.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        LogUtil.i(TAG, "xwkey-->VstLiveActivity-->dispatchKeyEvent " + "code = " + event.getKeyCode()
                + " action = " + event.getAction());

        // Confirm keys are swallowed until the controller reports its data is ready or 5 s have
        // passed since onCreate. Example: a press at 3 s with no data is consumed; a press at 6 s
        // goes through.
        if (isConfirmKeyCode(event.getKeyCode())) {
            long currentTime = System.currentTimeMillis();
            if (liveControllerManager != null && (
                    liveControllerManager.isDataInit() || currentTime - startTime >= 5000)) {

            } else {
                LogUtil.i(TAG, "block show list, data not init");
                return true;
            }
        }

        // HOME finishes the activity but is still passed to the base dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            finish();
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Every Back key-down is recorded for the daily task, whatever the branches below then
            // do with it.
            DailyTask.record(this, "VstLiveActivity");
        }

        // Back while live, with no controller shown (the player hides that), is handled in priority
        // order. The shop dialog comes first in CM builds.
        // Next the program popup is dismissed, but only when no popup ad is showing. Then a
        // showing popup ad is dismissed. Otherwise the exit dialog opens.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && liveControllerManager != null && liveControllerManager.isLive()
                && !liveControllerManager.isShowing()) {
            if (ComponentContext.isCM) {
                showShopDialog();
                return true;
            }

            popupWindow = PopupAdManager.getInstance(context).getPopupWindow();
            ProgramPop programPop = LiveController.getInstance().getProgramPop();
            // The program popup is closed only when no popup ad is visible. If both are showing,
            // the next branch closes the ad first and a later Back closes the program popup.
            if ((popupWindow == null || (popupWindow != null && !popupWindow.isShowing()))
                    && programPop != null && programPop.isShowing()) {
                programPop.dismiss();
                return true;
            }

            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }

            if (programPop == null || !programPop.isShowing()) {
                showExitDialog();
                return true;
            }
        }
        ((LiveControllerManager) playerController).resendTsTip();

        // A key the video view consumes ends here; any other goes on to the base dispatch.
        if (videoView != null && videoView.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The first call builds the dialog from currentExitInfo. Later calls apply pendingExitInfo
     * once and then clear it, and the exit dialog shares that field, so whichever dialog opens
     * first takes it.
     */
    private void showShopDialog() {
        if (shopDialog == null) {
            createShopDialog();
        } else {
            if (pendingExitInfo != null) {
                shopDialog.setExitInfo(pendingExitInfo);
                pendingExitInfo = null;
            }
        }
        shopDialog.show();
    }

    /**
     * The ad exit dialog is used once an ad has reported it is prepared; until then, or after a
     * failed build, the plain exit dialog with rotating ExitInfo is shown.
     */
    private void showExitDialog() {
        HintUtil.showHint(VstLiveActivity.this, liveControllerManager.getFullEntry("返回"));
        LogUtil.e(TAG, "mExitDialog = " + exitDialog);
        if (adAvailable && adExitDialog != null) {//广告
            adExitDialog.setEntry(liveControllerManager.getEntry());
            adExitDialog.show();
            // The dialog can show while the ad is absent or not yet prepared, in which case only
            // its empty container appears.
            if (adPrepared && ad != null) {
                ad.show();
            }
        } else {
            if (exitDialog == null) {
                createExitDialog();
            } else {
                if (pendingExitInfo != null) {
                    exitDialog.setExitInfo(pendingExitInfo);
                    pendingExitInfo = null;
                }
            }
            // The entry is refreshed on every show, so the dialog reflects the channel being
            // watched at the moment Back is pressed.
            exitDialog.setEntry(liveControllerManager.getEntry());
            exitDialog.show();
        }
    }

    /**
     * quit
     */

    public void handleBackPress() {

        // The second press within 1500 ms reports analytics and then calls BaseActivity's
        // onBackPressed, which bypasses this class's override and its System.exit.
        if (exitConfirmPending) {
            exitAnalyProgramPlay();
            reportBackClick();
            super.onBackPressed();

        } else {
            Toast.makeText(VstLiveActivity.this, "再按一次退出视频播放！", android.widget.Toast.LENGTH_LONG)
                    .show();
            exitConfirmPending = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitConfirmPending = false;
                }
            }, 1500);
        }
    }

    private void reportBackClick() {

        // The event carries two attributes: the recommend type and the menu title.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("recommend_type", "连按退出");
        map.put("menu_title", "退出");
        MobclickAgent.onEvent(context, "live_back_show_click", map);
    }

    public void exitAnalyProgramPlay() {
        if (liveControllerManager != null) {
            liveControllerManager.exitAnalyProgramPlay();
        }
    }

    /**
     * Passes true, which sets both exit-shop flags on the controller; playChannelFromShop passes
     * false and sets neither.
     */
    public void playChannel(String channelVid) {
        changeChannelByVid(channelVid, true);
    }

    public void playChannelFromShop(String channelVid) {
        changeChannelByVid(channelVid, false);
    }

    /**
     * @param fromExitShop marks the channel as watched from the exit shop
     */
    public void changeChannelByVid(String channelVid, boolean fromExitShop) {
        if (liveControllerManager != null) {
            // The channel is found by vid or number and then handed straight to changeChannel; the
            // flags are set only after the switch call.
            LiveChannel channel = liveControllerManager.getChannelByVidOrNum(channelVid);
            liveControllerManager.changeChannel(channel, false);
            if (fromExitShop) {
                liveControllerManager.mIsWatchExitShopChannel = true;
                liveControllerManager.mIsFromShopActivity = true;
            }
        }
    }

    /**
     * Listens for applications being installed or uninstalled
     */
    public void registerPackageReceiver() {
        // At most one receiver is registered. The package data scheme is required because package
        // broadcasts carry a package: URI, and without it the filter would match none of them.
        if (appListenerReceiver != null) {
            return;
        }
        appListenerReceiver = new AppListenerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(appListenerReceiver, filter);
    }

    public void unregisterPackageReceiver() {
        if (appListenerReceiver != null) {
            context.unregisterReceiver(appListenerReceiver);
        }
    }

    private void createShopDialog() {
        shopDialog = new ShopDialog(context, currentExitInfo);
        shopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The next entry is queued only when there is more than one to rotate through;
                // with a single entry the dialog keeps showing it.
                if (exitInfoList != null && exitInfoList.size() > 1) {
                    pendingExitInfo = nextExitInfo();
                }
            }
        });
    }

    private void createExitDialog() {
        exitDialog = new ExitDialog(context, currentExitInfo);
        exitDialog.setListener(new ExitDialog.ExitDialogListener() {
            @Override
            public void onDismiss() {
                if (exitInfoList != null && exitInfoList.size() > 1) {
                    pendingExitInfo = nextExitInfo();
                }
            }
        });

    }

    private void createAdExitDialog(ExitInfo exitInfo) {
        // Dismissal closes a prepared ad and builds a fresh one through initTvBlackAd, which also
        // replaces adExitDialog. An unprepared ad is left in place.
        adExitDialog = new ExitDialog(context, exitInfo);
        adExitDialog.setListener(new ExitDialog.ExitDialogListener() {
            @Override
            public void onDismiss() {
                if (adPrepared && ad != null) {
                    ad.close();
                    ad = null;
                    initTvBlackAd();
                }

            }
        });
    }


    public TVBADManager tvBlackAdManager;
    private Builder adBuilder;
    private Ad ad;
    private ExitDialog adExitDialog;
    /**
     * The last value reported by the ad's prepare callback.
     */
    private boolean adPrepared;
    /**
     * Set false at the start of each ad build and true only when prepare reports success;
     * showExitDialog uses it to choose which dialog to open.
     */
    private boolean adAvailable = false;

    private void initTvBlackAd() {
        // Runs only when no ad exists and the builder exists, so a call while an ad is alive does
        // nothing. The ad is hosted in a new dialog's container at a 600 by 400 fit size.
        if (ad == null && adBuilder != null) {
            adAvailable = false;
            createAdExitDialog(createEmptyExitInfo());
            try {
                ad = adBuilder.viewGroup(adExitDialog.getContainer()).width(ScreenParameter.getFitSize(context, 600)).heigth(ScreenParameter.getFitSize(context, 400)).adId(AdConfig.adId)
                        .listen(new AdListener() {
                            @Override
                            public void success(String s) {
                                Log.d(TAG, "tvblack quit success");
                            }

                            @Override
                            public void failure() {
                                Log.d(TAG, "tvblack quit failure");
                            }

                            @Override
                            public void click(String s) {
                                Log.d(TAG, "tvblack quit click");
                            }

                            @Override
                            public void prepare(boolean b) {
                                adPrepared = b;
                                if (adPrepared) {
                                    adAvailable = true;
                                }
                                Log.d(TAG, "tvblack quit prepare");

                            }

                            @Override
                            public void jump() {
                                Log.d(TAG, "tvblack quit jump");
                            }
                        }).closeListen(null).build(Builder.Type.APP_QUIT);
            } catch (Exception e) {
                Log.d(TAG, "构建退出广告错误");
            }
        }
    }

    private ExitInfo createEmptyExitInfo() {
        // Every string is empty and items is set to null, so this dialog carries no exit content
        // of its own.
        ExitInfo exitInfo = new ExitInfo(11, "", "", "", "", "", "", "", "", "", "", "", "", "");
        exitInfo.items = null;
        return exitInfo;
    }

    /**
     * so init complete
     */
    private void onSoInitialized() {
        // Set from the so server's completion callback and exposed through isInitSoLoad.
        soLoaded = true;
    }

    public boolean isInitSoLoad() {
        return soLoaded;
    }

    /**
     * Left/right-reverse mode: RIGHT steps to the next channel, LEFT to the previous one.
     */
    public void handleLeftRight(boolean right) {
        // The negation of right is passed to the controller, matching the inversion in
        // onChannelSwitch.
        if (liveControllerManager != null) {
            liveControllerManager.changeChannel(!right);
        }
    }

    private final boolean isConfirmKeyCode(int keyCode) {
        // Four keys count as confirm: DPAD center, space, enter and numpad enter.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }
}
