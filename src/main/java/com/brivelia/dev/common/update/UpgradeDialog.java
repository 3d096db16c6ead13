/*
 * A full-screen update prompt driven by a Bundle that carries UpgradeTask's keys. bindUpdateInfo
 * must be called before the buttons can act: it fills in the title, the notes, the URL list and
 * the forceUpdate and goToDangbei flags. The buttons lead to one of three paths: launch an
 * external store activity, download the APK with progress and then install it, or download it
 * silently for later. Download callbacks post messages to the handler, which shows a progress
 * NoticePop, retries the next URL on error and launches the installer after an MD5 check. A
 * 30-second timer, restarted on each focus change, closes the dialog when it is left idle.
 */
package com.brivelia.dev.common.update;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.blur.Blur;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.http.NetworkChecker;
import com.brivelia.dev.common.util.FileDownloader;
import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.dev.common.util.Md5Util;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.NoticePop;
import com.xw.app.main.R;

import java.io.File;

public class UpgradeDialog extends Dialog {
    private View rootView;
    private TextView titleView;
    private TextView messageView;
    private ScrollView scrollView;
    private Button updateButton;
    private Button cancelButton;
    private NoticePop noticePop;
    /**
     * Stays null until bindUpdateInfo accepts a complete Bundle. startUpdate does nothing while it
     * is null.
     */
    private Bundle params = null;
    private String[] apkUrls = null;
    private Context context;
    /**
     * Index of the next URL to try in apkUrls. onError advances it, and DOWNLOAD_ERROR retries
     * only while it stays inside the array.
     */
    private int urlIndex = 0;
    /**
     * When true, the cancel button starts the update too, so both buttons lead to a download.
     */
    private boolean forceUpdate = false;
    private boolean goToDangbei = false;

    public UpgradeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }

    public UpgradeDialog(Context context) {
        this(context, R.style.upgradDialog_common);
    }

    /**
     * The back key is ignored until startUpdate has begun a download with progress.
     */
    boolean dismissAllowed = false;

    @Override
    public void onBackPressed() {
        if (dismissAllowed) {
            super.onBackPressed();
        }
    }

    private void initViews() {
        // The layout depends on isCM. Both layouts must contain every id looked up below, or
        // findViewById returns null.
        rootView = View.inflate(getContext(), ComponentContext.isCM ? R.layout.ly_live_cm_update : R.layout.ly_live_update, null);
        scrollView = rootView.findViewById(R.id.update_scroll);
        messageView = rootView.findViewById(R.id.txt_update_msg);
        titleView = rootView.findViewById(R.id.update_title);
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Either button dismisses the dialog first, so the later work runs with the dialog
                // already closed.
                dismiss();
                if (v.getId() == R.id.btn_update) {
                    if (goToDangbei) {

                        // If no activity handles this action, startActivity throws, and the catch
                        // falls back to a direct download.
                        try {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("com.dangbeimarket.action.act.detail");//Action名称
                            intent.putExtra("url", UpgradeTask.DANGBEI_API_URL);
                            intent.putExtra("transfer", "vst");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            startUpdate();
                        }
                    } else {
                        startUpdate();
                    }
                } else if (v.getId() == R.id.btn_cancle) {
                    if (forceUpdate) {
                        startUpdate();
                    } else {
                        if (goToDangbei) {
                            dismissNotice();
                        } else {
                            try {
                                // Choosing cancel on a normal update sets auto_update. After that,
                                // UpgradeTask.run downloads and installs non-forced updates
                                // silently instead of broadcasting them.
                                PreferenceUtil.putBoolean("auto_update", true);
                                File apk = new File(Utils.getTempDir(getContext()), "update_app.apk");
                                String md5 = null;
                                if (params != null) {
                                    md5 = params.getString("md5");
                                }
                                if (apkUrls != null && apkUrls.length > 0) {
                                    // The download runs silently, without progress or install,
                                    // only when no matching APK is cached. A null md5 never equals
                                    // the file hash, so in that case the file is always fetched
                                    // again.
                                    if (!apk.exists() || !Md5Util.getFileMd5(apk).equalsIgnoreCase(md5)) {
                                        downloadApk(apkUrls[0], false);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each focus move between the buttons restarts the 30-second idle timer.
                handler.removeCallbacks(dismissRunnable);
                handler.postDelayed(dismissRunnable, 30000);
            }
        };
        cancelButton = rootView.findViewById(R.id.btn_cancle);
        updateButton = rootView.findViewById(R.id.btn_update);
        cancelButton.setOnFocusChangeListener(focusListener);
        updateButton.setOnFocusChangeListener(focusListener);
        cancelButton.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);
        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void startUpdate() {
        if (params == null) {
            return;
        }

        // Returns without downloading when a network is available and it is mobile data.
        // UpgradeTask.run makes the same mobile-network check.
        if (NetworkChecker.isNetworkAvailable(context) && Utils.isMobileNet(context)) {
            return;
        }

        File apk = new File(Utils.getTempDir(getContext()), "update_app.apk");
        String md5 = params.getString("md5");
        try {
            // Because && binds tighter than ||, this goes straight to install when there are no
            // URLs, or when the cached APK's MD5 matches. If hashing throws, the exception is
            // swallowed and the code falls through to the download.
            if (apkUrls == null || apkUrls.length <= 0 || apk.exists() && Md5Util.getFileMd5(apk).equalsIgnoreCase(md5)) {
                handler.sendMessage(handler.obtainMessage(GO_INSTALL));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Downloads in the foreground so progress and install messages are posted. The back key is
        // unlocked from here on.
        downloadApk(apkUrls[0], true);
        dismissAllowed = true;
    }

    public void bindUpdateInfo(Bundle b) {
        // A null or empty Bundle returns early and leaves all earlier state untouched.
        if (b == null || b.isEmpty()) {
            return;
        }

        String remark = "";
        params = b;
        if (params != null) {
            remark = params.getString(UpgradeTask.INSTRUCTION, "");
            apkUrls = params.getStringArray(UpgradeTask.APKURL);
            urlIndex = 0;
        }
        // Rejects a Bundle that lacks the URL array, the version name or the description. params
        // is cleared so startUpdate becomes a no-op, and the dialog is dismissed.
        if (apkUrls == null || params.getString(UpgradeTask.VERSIONNAME) == null || remark == null || TextUtils.isEmpty(params.getString(UpgradeTask.VERSIONNAME)) || TextUtils.isEmpty(remark)) {
            params = null;
            dismiss();
            return;
        }
        // The app label is joined to the pattern before formatting, and the version name fills %s.
        titleView.setText(String.format(ComponentContext.getAppName() + "%s升级来袭！", params.getString(UpgradeTask.VERSIONNAME)));
        messageView.setText(remark);
        loadIcon(params.getString(UpgradeTask.ICON));
        // forceUpdate is set only when the MUST key is present, so otherwise it keeps its value
        // from an earlier bind.
        if (params != null && params.containsKey(UpgradeTask.MUST)) {
            forceUpdate = params.getBoolean(UpgradeTask.MUST);
        }
        // isCM forces goToDangbei off whatever the Bundle says.
        goToDangbei = ComponentContext.isCM ? false : params.getBoolean(UpgradeTask.IS_GO2_DANGBEI, false);
        // goToDangbei takes priority, so a forced update that also sets it shows the store labels
        // instead of the forced-update label.
        if (goToDangbei) {
            updateButton.setText("去当贝升级");
            cancelButton.setText("取消");
        } else if (forceUpdate) {
            cancelButton.setText("还是更新");
        }
    }

    private void loadIcon(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("http://")) {
            Glide.with(context).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    setIcon(resource, glideAnimation);
                }

                public void setIcon(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                }
            });
        }
    }

    /**
     * Message codes posted by downloadApk and startUpdate and handled by handler below.
     */
    private static final int GO_INSTALL = 3;
    private static final int UPDATE_PROGRESS = 2;
    private static final int START_PROGRESS = 1;
    private static final int DOWNLOAD_ERROR = -1;

    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the dialog. Download callbacks post here, so the UI work runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_PROGRESS:
                    // Cancels the idle timer once a download with progress begins. The update
                    // progress call below shows nothing, because updateProgress ignores zero
                    // values.
                    handler.removeCallbacks(dismissRunnable);
                    updateProgress(0, 0);
                    break;
                case UPDATE_PROGRESS:
                    updateProgress(msg.arg1, msg.arg2);
                    break;
                case GO_INSTALL:
                    dismissNotice();
                    File apk = new File(Utils.getTempDir(getContext()), "update_app.apk");
                    try {
                        // The MD5 is checked again before installing. A missing or mismatched file
                        // only hides the notice.
                        if (apk.exists() && Md5Util.getFileMd5(apk).equalsIgnoreCase(params.getString("md5"))) {
                            getContext().startActivity(Utils.getInstallIntent(apk, getContext()));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case DOWNLOAD_ERROR:
                    // onError has already advanced urlIndex. With two URLs, a failure on the first
                    // gives urlIndex 1 and retries apkUrls[1]. A second failure gives 2, which is
                    // not less than 2, so the toast appears. arg1 keeps the same progress mode for
                    // the retry.
                    if (apkUrls != null && apkUrls.length > urlIndex) {
                        downloadApk(apkUrls[urlIndex], msg.arg1 == 1);
                    } else {
                        dismissNotice();
                        Toast.makeText(getContext(), "下载失败", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        ;

    };

    private void updateProgress(long current, long total) {
        // Zero or negative values are skipped. For example, current 5,000,000 of total 20,000,000
        // gives 500,000,000 / 20,000,000 = 25, shown as "25%". The multiply is done in long.
        if (current <= 0 || total <= 0) {
            return;
        }
        int percent = (int) ((current * 100L) / total);
        showProgressNotice(percent + "%");

    }

    // Closes the dialog after a period without interaction
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (this != null) {
                dismiss();
            }
        }
    };

    /**
     * When notifyProgress is false, onStart, onProgress and onComplete post nothing. A silent
     * download therefore only fills the cache and never triggers an install, while errors are
     * always posted.
     */
    private void downloadApk(final String url, final boolean notifyProgress) {
        FileDownloader.download(getContext(), url, "update_app.apk", new FileDownloader.DownloadListener() {
            @Override
            public void onStart() {
                if (notifyProgress) {
                    handler.sendEmptyMessage(START_PROGRESS);
                }
            }

            @Override
            public void onProgress(long progress, long total) {
                if (notifyProgress) {
                    handler.sendMessage(handler.obtainMessage(UPDATE_PROGRESS, (int) progress, (int) total));
                }
            }

            @Override
            public void onError(String msg) {
                if (NetworkChecker.isNetworkAvailable(getContext())) {
                    // While online, a failure moves on to the next URL.
                    urlIndex++;
                } else {
                    urlIndex = apkUrls.length; // offline no other address is tried: the failure shows
                }
                handler.sendMessage(handler.obtainMessage(DOWNLOAD_ERROR, notifyProgress ? 1 : 0, 0));
            }

            @Override
            public void onComplete() {
                if (notifyProgress) {
                    handler.sendMessage(handler.obtainMessage(GO_INSTALL));
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // Widens the window to full screen, restarts the idle timer and focuses the update button
        // for D-pad use before showing.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, 30000);
        updateButton.requestFocus();
        super.show();
    }

    private void dismissNotice() {
        try {
            if (noticePop != null && noticePop.isShowing()) {
                noticePop.dismissPop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressNotice(String message) {
        try {
            // Returns silently when there is no current activity to anchor the popup on.
            if (Blur.sCurrentActivity == null) {
                return;
            }
            // The popup is created once and reused, so later progress messages only change its
            // text.
            if (noticePop == null) {
                noticePop = new NoticePop(Blur.sCurrentActivity.get());
                noticePop.setNoticeFlag(4);
                noticePop.setDismissAnimation(false);
            }
            LogUtil.i("  =====  " + noticePop);
            noticePop.setNoticeMessage(message);
            if (!noticePop.isShowing()) {
                // Shown at the bottom-left with 30-unit fit-size offsets, and only when it is not
                // already showing.
                noticePop.showAtLocation(Blur.sCurrentActivity.get().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT
                        , ScreenParameter.getFitSize(getContext(), 30), ScreenParameter.getFitSize(getContext(), 30));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key down, D-pad up and down scroll the notes by 10 fit-height units and consume the
        // event. All other keys go through normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                scrollView.smoothScrollBy(0, ScreenParameter.getFitHeight(getContext(), -10));
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                scrollView.smoothScrollBy(0, ScreenParameter.getFitHeight(getContext(), 10));
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
