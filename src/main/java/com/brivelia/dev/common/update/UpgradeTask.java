/*
 * A periodic background job that compares the installed version code with update info from
 * SoManagerUtil and decides how to deliver the update. When a newer build exists, it either
 * broadcasts the info, with AUTO, DEV and IS_GO2_DANGBEI added, or downloads the APK silently to
 * the shared update_app.apk temp file and launches the installer. The silent path is taken once
 * the auto_update preference is set. addBundle supplies the AUTO and DEV values that run reads.
 * Download failures advance mCurrentUrlPosition, and mHandler retries the next URL.
 */
package com.brivelia.dev.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.net.HttpRequester;
import com.brivelia.dev.common.bgtask.BackgroundTask;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.http.HttpExecutor;
import com.brivelia.dev.common.http.NetworkChecker;
import com.brivelia.dev.common.util.FileDownloader;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.Md5Util;
import com.brivelia.dev.common.util.Utils;

import java.io.File;

import org.json.JSONObject;

public class UpgradeTask implements BackgroundTask {
    private static final String TAG = "UpgradeTask";
    public static final String UPGRADE_BROADCAST = "myvst.intent.action.Upgrade_Brocast";
    public static final String INSTRUCTION = "desc";
    public static final String VERSIONNAME = "vername";
    public static final String APKURL = "url";
    public static final String APKMD5 = "md5";
    public static final String VERCODE = "vercode";
    public static final String ICON = "icon";
    public static final String MUST = "must";
    public static final String AUTO = "auto";
    public static final String DEV = "isdev";
    public static final String IS_GO2_DANGBEI = "isGo2Dangbei";
    /**
     * Message code posted to mHandler when a download fails while online.
     */
    private static final int FAILED = -1;
    public static final String DANGBEI_API_URL = "http://down.znds.com/apinew/view.php?id=31";

    private Context mContext;
    private String[] apkUrls;
    private Bundle params = null;
    /**
     * Set to the newer version code each time run finds one. Otherwise it keeps its last value.
     */
    public static int sVersionCode;
    private int mCurrentUrlPosition = 0;

    public UpgradeTask(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Called only when SoManagerUtil returns no update info.
     */
    public Runnable mRunnable;

    public void setRunnable(Runnable r) {
        this.mRunnable = r;
    }

    private Bundle getTestUpdateBundle() {
        Bundle result = new Bundle();
        result.putString(INSTRUCTION, "测试升级专用");
        result.putString(VERSIONNAME, "2.x.x");
        result.putStringArray(APKURL, new String[]{"http://app.znds.com/down/20171108/xwzb_2.3.4_dangbei.apk"});
        result.putString(APKMD5, "6a932477298b52b718e5c0a15846e760");
        result.putInt(VERCODE, Utils.getVersionCode(mContext) + 1);
        result.putBoolean(MUST, false);
        return result;
    }

    @Override
    public int getPeriodTime() {
        // Four hours, which is 14,400,000 ms.
        return 4 * 60 * 60 * 1000;
    }

    @Override
    public void run() {
        // The whole check is skipped on a mobile data connection.
        if (Utils.isMobileNet(mContext)) {
            return;
        }

        int currentCode = Utils.getRealVersionCode(mContext);
        boolean isAutoUpdate = true;
        boolean isDev = false;
        // Without addBundle, auto update defaults to true and dev to false.
        if (null != params) {
            isAutoUpdate = params.getBoolean(AUTO, true);
            isDev = params.getBoolean(DEV, false);
        }
        Bundle b = SoManagerUtil.getUpdateInfo(mContext);
        LogUtil.i(TAG, "b = " + b);
        if (b != null && !b.isEmpty()) {
            int lastcode = b.getInt(VERCODE);
            apkUrls = b.getStringArray(APKURL);
            // Only a strictly higher code acts. An equal or older code does nothing, and mRunnable
            // is not called.
            if (lastcode > currentCode) {
                sVersionCode = lastcode;
                boolean autoUpdateChosen = PreferenceUtil.getBoolean("auto_update");
                LogUtil.i("isNotice", "isNotice = " + autoUpdateChosen);
                boolean must = b.getBoolean(MUST, false);
                // The check can make a network request whose body is returned directly, so it
                // blocks the calling thread.
                boolean isGo2Dangbei = isGo2Dangbei(mContext, must);
                b.putBoolean(IS_GO2_DANGBEI, isGo2Dangbei);
                // Broadcasts when the user has not chosen auto update, or when the goToDangbei
                // route applies.
                if (!autoUpdateChosen || isGo2Dangbei) {
                    sendBroadCast(b, isAutoUpdate, isDev);
                } else {
                    File apk = new File(Utils.getTempDir(mContext), "update_app.apk");
                    String md5 = b.getString(APKMD5);
                    // The silent path is only for non-forced updates with AUTO left on. Forced
                    // updates are broadcast so the user sees them.
                    if (isAutoUpdate && !must) {
                        if (apk.exists() && Md5Util.getFileMd5(apk).equalsIgnoreCase(md5)) {
                            installApp(apk);

                        } else {
                            mCurrentUrlPosition = 0;
                            // A fresh silent download always starts from the first URL.
                            downLoadApp(apkUrls[0]);
                        }

                    } else {
                        sendBroadCast(b, isAutoUpdate, isDev);
                    }
                }
            }
        } else {
            if (mRunnable != null) {
                mRunnable.run();
            }
        }
    }

    /**
     * Returns 0 on any failure or when packname differs, so isGo2Dangbei is then false.
     */
    private int getDangbeiMaxVersion() {
        int dangbeiCode = 0;
        try {
            String dangbeiApiStr = HttpRequester.getInstance(mContext).request(DANGBEI_API_URL);
            if (!TextUtils.isEmpty(dangbeiApiStr)) {
                JSONObject dangbeiApiObj = new JSONObject(dangbeiApiStr);
                String packname = dangbeiApiObj.optString("packname");
                if (TextUtils.equals(packname, "com.brivelia.live")) {
                    dangbeiCode = dangbeiApiObj.optInt("appcode");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.i(TAG, "getDangbeiMaxVersion = " + dangbeiCode);
        return dangbeiCode;
    }

    private void sendBroadCast(Bundle b, boolean isAutoUpdate, boolean isDev) {
        b.putBoolean(AUTO, isAutoUpdate);
        b.putBoolean(DEV, isDev);
        Intent it = new Intent(UPGRADE_BROADCAST);
        it.putExtras(b);
        // setPackage limits delivery to receivers inside this app.
        it.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(it);
    }


    private void installApp(final File file) {
        // The install intent is started through runOnMainThread rather than from the calling
        // thread.
        HttpExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mContext.startActivity(Utils.getInstallIntent(file, mContext));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void addBundle(Bundle b) {
        // The first Bundle is copied. Later ones are merged into the copy, and repeated keys are
        // overwritten.
        if (null == params && null != b) {
            params = new Bundle(b);
        } else if (null != params) {
            params.putAll(b);
        }
    }

    private void downLoadApp(String url) {
        FileDownloader.download(mContext, url, "update_app.apk", new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long progress, long total) {
            }

            @Override
            public void onError(String msg) {
                // The position advances even when offline, but a retry is only posted while
                // online, so an offline failure ends the attempt.
                mCurrentUrlPosition++;
                if (NetworkChecker.isNetworkAvailable(mContext)) {
                    mHandler.sendEmptyMessage(FAILED);
                }
            }

            @Override
            public void onComplete() {
                // Clears any pending retry messages once a download finishes.
                mHandler.removeCallbacksAndMessages(null);
            }
        });
    }

    // Retries the download with the next url after a failure
    public Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case FAILED:
                    // With three URLs, failures move the position to 1, then 2, then 3. At 3 the
                    // check fails and retrying stops without notice.
                    if (apkUrls != null && apkUrls.length > mCurrentUrlPosition) {
                        downLoadApp(apkUrls[mCurrentUrlPosition]);
                    }
                    break;
            }
        }

        ;

    };

    private boolean isGo2Dangbei(Context context, boolean must) {
        // && short-circuits, so the store version request is made only when the channel matches,
        // the store app is installed and the update is not forced.
        return "live_dangbei".equals(Utils.getUmengChannel(context)) && isAppInstalled(context, "com.dangbeimarket") && !must && getDangbeiMaxVersion() > Utils.getVersionCode(context);
    }

    private boolean isAppInstalled(Context context, String pkg) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            packageInfo = null;
        }
        boolean installed = packageInfo != null;
        LogUtil.i(TAG, "isAppInstalled pkg = " + pkg + "  installed = " + installed);
        return installed;
    }
}
