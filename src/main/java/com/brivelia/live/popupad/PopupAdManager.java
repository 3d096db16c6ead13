/*
 * Drives one scheduled popup ad on the live screen through a process-wide singleton. loadAd turns
 * a numeric key into ad JSON and a PopupAdInfo. scheduleShow posts a delayed message whose handler
 * builds the PopFrameLayout inside the container and reports the impression. handleAdClick acts on
 * the ad type: 0 closes the popup and shows the main controller, 1 opens an app, 2 downloads an
 * app and 3 plays a channel. A separate repeat message asks the controller manager to show the ad
 * again at a fixed interval. setContainer, setActivity and setControllerManager must be called
 * first, as the show, click and reporting paths use them.
 */
package com.brivelia.live.popupad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.advertisement.popupad.PopFrameLayout;
import com.brivelia.advertisement.popupad.View.RoundProgressBar;
import com.brivelia.advertisement.popupad.bean.PopupAdInfo;
import com.brivelia.autofitviews.TextView;
import com.brivelia.dev.common.util.HintUtil;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.ThreadUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.live.LiveControllerManager;
import com.brivelia.live.VstLiveActivity;
import com.brivelia.live.dialog.ExitDialog;
import com.brivelia.live.helper.DownloadTask;
import com.brivelia.player.parse.ChannelParser;
import com.xw.app.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description: handle schedule ad
 */

public class PopupAdManager {
    private Context context;
    /**
     * Created once by getInstance and then shared by every caller.
     */
    private static PopupAdManager instance;
    private ViewGroup container;
    private VstLiveActivity activity;
    //data
    private String adKey;
    private JSONObject adJson;
    private PopupAdInfo adData;
    private PopFrameLayout popFrame;
    private LiveControllerManager controllerManager;
    private long lastShowTime;
    /**
     * True from the start of a download until its listener fires; it blocks a second download and,
     * in canShow, blocks types 1 and 2.
     */
    private boolean downloading;
    /**
     * Static cache of installed package names, loaded lazily by isAppNotInstalled and emptied by
     * clearAppList.
     */
    private static ArrayList<String> appList;

    private PopupAdManager(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static PopupAdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PopupAdManager.class) {
                if (instance == null) {
                    instance = new PopupAdManager(context);
                }
            }
        }
        return instance;
    }

    public PopupWindow getPopupWindow() {
        return popFrame != null ? popFrame.getPop() : null;
    }

    /**
     * Returns the singleton so setters can be chained.
     */
    public PopupAdManager setActivity(VstLiveActivity activity) {
        this.activity = activity;
        return instance;
    }

    /**
     * handle the click according to the ad type
     */
    public void handleAdClick() {
        // Clicks before a successful loadAd are ignored.
        if (adData == null) {
            return;
        }
        String type = "";
        switch (adData.type) {
            case 0:
                dismissPopup();
                // Type 0 expects controllerManager to have been set.
                controllerManager.showMainController();
                type = "广告";
                break;
            case 1:
                showMovie();
                type = "影片";
                break;
            case 2:
                startDownload(getAppDownloadText(), getDownloadProgressBar());
                type = "应用";
                break;
            case 3:
                showShopping();
                type = "购物";
                break;
            default:
                type = "其它";
                break;
        }
        // Every branch assigns a label, so the click is always reported once adData exists;
        // reporting also needs controllerManager through buildEntryTitle.
        if (!TextUtils.isEmpty(type)) {
            Map<String, String> map = new HashMap<>();
            map.put("type", type);
            String title = "标题为空";
            if (!TextUtils.isEmpty(adData.title)) {
                title = adData.title;
            }
            map.put("title", title);
            HintUtil.reportClick(activity, buildEntryTitle(title));
            MobclickAgent.onEvent(context, "live_xw_popup_ad_show_click", map);
        }
    }

    /**
     * start downloading the app of the ad
     */
    private void startDownload(final TextView text, RoundProgressBar progressBar) {
        // The label and popFrame are updated before the guard, so a repeat click during a download
        // changes the UI but starts no second task.
        if (text != null) {
            text.setText("正在下载中...");
        }
        if (popFrame != null) {
            popFrame.onDownloadStart();
        }
        if (!downloading && adData.downloadUrl != null && adData.packageName != null) {
            downloading = true;
            // No MD5 is passed, so the file is installed unverified and an earlier download is
            // never reused; the package name becomes the file name, with dots turned to
            // underscores.
            ThreadUtil.execute(new DownloadTask(context, adData.downloadUrl, progressBar, adData.packageName, null)
                    .setListener(new DownloadTask.DownloadListener() {
                        @Override
                        public void onComplete() {
                            // Listener callbacks run on the download thread, so the UI change is
                            // posted through the handler to its looper's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (text != null) {
                                        text.setText("下载完成,等待安装...");
                                    }
                                    dismissPopup();
                                }
                            });
                            downloading = false;
                        }

                        @Override
                        public void onFailed() {
                            downloading = false;
                        }
                    }));
        }
    }

    /**
     * Removing everything clears pending show and repeat messages as well as posted runnables such
     * as the download-complete update.
     */
    public void clearHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    private TextView getMovieDownloadText() {
        if (popFrame != null) {
            return popFrame.getMovieAppDownloadTextView();
        }
        return null;
    }

    private void showMovie() {
        // Type 1 needs an activity, an action and a package name; otherwise the click does nothing
        // beyond reporting.
        if (activity != null && adData.action != null && adData.packageName != null) {
            launchApp(adData.action, adData.packageName, adData.extra);
        }
    }

    public void launchApp(String action, String pkg, String extra) {
        LogUtil.i("PopupAdManager", "pkg = " + pkg);
        if (TextUtils.isEmpty(pkg)) {
            return;
        }

        // An app that is not installed gets downloaded; isAppNotInstalled also reads and may
        // rewrite adData, so adData must be loaded.
        if (!isAppNotInstalled(context, pkg)) {
            pkg = adData.packageName; // isAppNotInstalled may have switched it to the installed variant
            if (!TextUtils.isEmpty(action)) {
                Intent intent = new Intent(action);
                // The extra string is turned into intent extras by ExitDialog.putExtras.
                intent = ExitDialog.putExtras(intent, extra);
                intent.setPackage(pkg);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    dismissPopup();
                    // On a successful launch the popup closes and the live activity finishes.
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    // For the two alternate packages a failed action launch falls back to the
                    // app's launcher intent; any other package is downloaded instead.
                    if ("net.myvst.v2".equals(pkg) || "com.brivelia.itv52.v1".equals(pkg)) {
                        Intent mainAppIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                        // No launcher entry means nothing more is tried.
                        if (mainAppIntent == null) return;
                        mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            context.startActivity(mainAppIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        startDownload(getMovieDownloadText(), getMovieDownloadProgressBar());
                    }
                }
            }
        } else {
            LogUtil.i("PopupAdManager", "showMovie --downLoadApp");
            startDownload(getMovieDownloadText(), getMovieDownloadProgressBar());
        }

    }

    private void showShopping() {
        // Type 3 closes the popup before switching the live activity to the ad's channel.
        if (activity != null && adData.channel != null) {
            dismissPopup();
            activity.playChannel(adData.channel);
        }
    }

    public void dismissPopup() {
        // Does nothing when no popup window exists or it is not showing.
        PopupWindow adPop = getPopupWindow();
        if (adPop != null && adPop.isShowing()) {
            adPop.dismiss();
        }
    }

    /**
     * @param container the container of popup ad widow
     */
    public PopupAdManager setContainer(ViewGroup container) {
        this.container = container;
        return instance;
    }

    public void loadAd(String key) {
        // The key must parse as an int, so "12" asks for ad 12. A parse failure or null JSON
        // cancels repeats and returns early, leaving the previous adKey and adData unchanged.
        if (!TextUtils.isEmpty(key) && key.length() != 0) {
            try {
                adJson = SoManagerUtil.getPopupAdJsonObject(Integer.parseInt(key));
                if (adJson == null) {
                    cancelRepeat();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                cancelRepeat();
                return;
            }
            LogUtil.i("PopupAdManager", "PopupAdJsonObject = " + adJson);
            if (adJson != null) {
                this.adKey = key;
                adData = new PopupAdInfo(adJson);
                // The key is copied into the info so showPopup can record the impression against
                // it.
                adData.key = key;
            }
        }
    }

    public RoundProgressBar getDownloadProgressBar() {
        if (popFrame != null) {
            return popFrame.getDownloadPb();
        }
        return null;
    }

    public RoundProgressBar getMovieDownloadProgressBar() {
        if (popFrame != null) {
            return popFrame.getMovieAppDownloadPb();
        }
        return null;
    }

    public TextView getAppDownloadText() {
        if (popFrame != null) {
            return popFrame.getAppDownloadTextView();
        }
        return null;
    }

    public RatingBar createRatingBar(Context context) {
        final View ratingBarView = View.inflate(context, R.layout.ratingbar, null);
        RatingBar ratingBar = ratingBarView.findViewById(R.id.ratingbar_chartlet_app_star);
        // Made non-focusable so the rating bar cannot take key focus inside the popup.
        ratingBar.setFocusable(false);
        return ratingBar;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the singleton.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_POPUPAD:
                    LogUtil.i("PopupAdManager", "popupmsg--SHOW_POPUPAD -->");

                    showPopup();
                    break;
                case REPEAT_POPUPAD:
                    if (controllerManager != null) {
                        controllerManager.repeatShow(adKey);
                        // The repeat message reschedules itself while repeatInterval is positive
                        // and a controller manager is set. The interval goes to
                        // sendEmptyMessageDelayed unscaled, so it is in milliseconds, unlike
                        // delay.
                        if (adData.repeatInterval > 0) {
                            handler.sendEmptyMessageDelayed(REPEAT_POPUPAD, adData.repeatInterval);
                        }
                    }
                    break;
            }
        }
    };
    private static final int SHOW_POPUPAD = 1;
    private static final int REPEAT_POPUPAD = 2;

    public String lastShowNormalTimeKey = "last_show_normal_time_" + adKey;

    /**
     * schedule normal ad
     */
    public void scheduleShow(String key) {
        // Any pending show is cancelled first, even when the key does not match, so only the
        // latest scheduling can fire.
        handler.removeMessages(SHOW_POPUPAD);
        if (!TextUtils.equals(key, adKey)) {
            return;
        }
        if (adData != null && canShow()) {
            // Records when the show was scheduled, not when the popup appears.
            lastShowTime = System.currentTimeMillis();
            // delay is in seconds: a delay of 5 posts SHOW_POPUPAD after 5000 ms.
            handler.sendEmptyMessageDelayed(SHOW_POPUPAD, adData.delay * 1000);
        }
    }

    /**
     * check if can show the ad
     *
     * @return true if the ad can be shown
     */
    private boolean canShow() {
        boolean can = false;
        if (adData != null && adJson != null) {
            // Types 0 and 3 can always show; 1 needs no download running; 2 also needs the app to
            // be missing; any other type never shows.
            switch (adData.type) {
                case 0:
                case 3:
                    can = true;
                    break;
                case 1:
                    can = !downloading;
                    break;
                case 2:
                    can = isAppNotInstalled(context, adData.packageName) && !downloading;
                    break;
            }
        }
        return can;
    }

    public void cancelShow() {
        handler.removeMessages(SHOW_POPUPAD);
    }

    /**
     * show the popup adData view
     */
    public void showPopup() {
        // Nothing shows until setContainer and loadAd have run.
        if (container != null && adData != null) {
            // The frame is built and added to the container once and then reused; later shows only
            // rebind data.
            if (popFrame == null) {
                LogUtil.i("PopupAdManager", "popupmsg-->mPopFrameLayout = " + popFrame);
                popFrame = new PopFrameLayout(context, container, adData, createRatingBar(context));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popFrame.setLayoutParams(lp);
                container.addView(popFrame);
            }
            LogUtil.i("PopupAdManager", "popupmsg-->setData = " + adData);
            popFrame.setData(adData, container);

            if (controllerManager != null) {
                controllerManager.isRepeatShow(false);
            }
            if (popFrame != null) {
                popFrame.setVisibility(View.VISIBLE);
                popFrame.setEnabled(true);
                popFrame.setFocusable(true);
                popFrame.requestFocus();
            }

            if (adData != null && context != null) {
                Map<String, String> map = new HashMap<String, String>();
                if (adData != null) {
                    map.put("url", adData.url);
                    String title = "标题为空";
                    if (!TextUtils.isEmpty(adData.title)) {
                        title = adData.title;
                    }
                    map.put("title", title);
                    MobclickAgent.onEvent(context, "live_xw_popup_ad_show", map);
                    // The impression goes to analytics, to HintUtil and to ChannelParser keyed by
                    // adData.key and adId.
                    HintUtil.reportShow(context, buildEntryTitle("弹窗广告"), title, adData.url);
                    ChannelParser.recordPopupShow(adData.key, adData.adId);
                }
            }
        }
    }

    private String buildEntryTitle(String title) {
        // Joins entry and title with "|&": entry "menu" and title "X" give "menu|&X", and an empty
        // entry gives just the title. controllerManager must be set.
        String entry = controllerManager.getEntry();
        return !TextUtils.isEmpty(entry) ? entry + "|&" + title : title;
    }


    /**
     * @param controllerManager set {@link LiveControllerManager}
     */
    public void setControllerManager(LiveControllerManager controllerManager) {
        this.controllerManager = controllerManager;
    }

    /**
     * repeat show the ad
     */
    public void scheduleRepeat() {
        // Starts the repeat chain; the handler keeps reposting REPEAT_POPUPAD every repeatInterval
        // ms until cancelRepeat or clearHandler.
        if (adData != null && adData.repeatInterval > 0) {
            handler.sendEmptyMessageDelayed(REPEAT_POPUPAD, adData.repeatInterval);
        }
    }

    public void cancelRepeat() {
        handler.removeMessages(REPEAT_POPUPAD);
    }


    /**
     * returns true when the package is missing from the installed app list
     */
    public boolean isAppNotInstalled(Context context, String packageName) {
        // A missing context or package name answers false, so unknown counts as installed.
        if (context == null || packageName == null || packageName.isEmpty()) {
            return false;
        }
        // The installed list is fetched once and reused until clearAppList empties it.
        if (appList == null || appList.isEmpty()) {
            appList = Utils.getAppList(context);
            LogUtil.i("PopupAdManager", "showMovie =mAppList = " + appList);
        }
        // For the two alternate packages, judged by adData.packageName rather than the argument,
        // either one being installed counts. adData.packageName is then switched to the one found,
        // with the first preferred.
        if ("net.myvst.v2".equals(adData.packageName) || "com.brivelia.itv52.v1".equals(adData.packageName)) {
            LogUtil.i("PopupAdManager", "mExitInfo.pkname = " + adData.packageName);

            if (appList.contains("net.myvst.v2")) {
                adData.packageName = "net.myvst.v2";
            } else if (appList.contains("com.brivelia.itv52.v1")) {
                adData.packageName = "com.brivelia.itv52.v1";
            } else {
                return true;
            }
            return false;
        } else if (appList.contains(packageName)) {
            return false;
        } else {
            return true;
        }
    }

    public void refreshFocus() {
        if (popFrame != null) {
            LogUtil.i("PopupAdManager", "popupmsg--->" + popFrame);

            PopupWindow adPop = getPopupWindow();
            LogUtil.i("PopupAdManager", "popupmsg--->" + adPop + ",,,,adPop --- = " + (adPop == null ? null : adPop.isShowing()));

            // Focus is reclaimed only while the popup window is actually showing.
            if (adPop != null && adPop.isShowing()) {
                popFrame.setFocusable(true);
                popFrame.requestFocus();


                LogUtil.i("PopupAdManager", "popupmsg--->requestFocus = " + popFrame.hasFocus());
            }
        }
    }

    public static void clearAppList() {
        // Only the contents are cleared; the next isAppNotInstalled sees an empty list and reloads
        // it.
        if (appList != null && !appList.isEmpty()) {
            appList.clear();
        }
    }
}
