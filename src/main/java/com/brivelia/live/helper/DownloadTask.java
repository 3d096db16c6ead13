/*
 * Downloads an APK from a URL into the app's download directory, or reuses a file already there
 * whose MD5 matches, then hands it to the system installer. run checks the URL and tries the
 * cached file through isFileMatch; otherwise download streams the body to disk and reports percent
 * progress to whichever bar kind the constructor chose. The listener hears onComplete just before
 * installation. It hears onFailed on a missing body, an I/O error or an MD5 mismatch, in both
 * cases on the thread running the task.
 */
package com.brivelia.live.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ProgressBar;

import com.brivelia.advertisement.popupad.View.RoundProgressBar;
import com.brivelia.dev.common.util.Md5Util;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.net.HttpRequester;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class DownloadTask implements Runnable {
    private static final String TAG = "com.brivelia.live.i.b";
    private DownloadListener listener;
    private String apkPath;
    private String url;
    private Context context;
    private ProgressBar progressBar;
    private String md5;
    /**
     * Set only by the RoundProgressBar constructor; it picks which of the two copy loops download
     * runs.
     */
    private boolean useRoundBar = false;
    private RoundProgressBar roundProgressBar;

    /**
     * If context is null every field stays null, so run stops at the URL check. The file name
     * turns dots into underscores: a name of "a.b.c" becomes "<download dir>/a_b_c.apk".
     */
    public DownloadTask(Context context, String url, ProgressBar progressBar, String name, String md5) {
        if (context != null) {
            this.context = context;
            apkPath = Utils.getDownloadDir(this.context) + "/" + name.replace(".", "_") + ".apk";
            this.url = url;
            this.progressBar = progressBar;
            this.md5 = md5;
        }
    }


    public DownloadTask(Context context, String url, RoundProgressBar roundProgressBar, String name, String md5) {
        if (context != null) {
            this.context = context;
            apkPath = Utils.getDownloadDir(this.context) + "/" + name.replace(".", "_") + ".apk";
            this.url = url;
            this.roundProgressBar = roundProgressBar;
            this.useRoundBar = true;
            this.md5 = md5;
        }
    }

    /**
     * Returns this typed as Runnable so a configured task can be handed straight to an executor.
     */
    public Runnable setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is told of completion before the installer is started, not after it finishes.
     */
    private void installApk(String apkPath) {
        if (listener != null) {
            listener.onComplete();
        }
        Utils.installApk(context, new File(apkPath));
    }

    private void updateProgress(int progress, int max) {
        if (useRoundBar) {
        }
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    private void updateRoundProgress(int progress, int max) {
        if (roundProgressBar != null) {
            roundProgressBar.setMax(max);
            roundProgressBar.setProgress(progress);
        }
    }


    /**
     * @param filePath path of the local file
     * @param md5      expected md5 of the file
     * @return true if the file exists and its md5 matches
     */
    public static boolean isFileMatch(String filePath, String md5) {
        // With no expected MD5 a file never counts as a match, so run always downloads again
        // rather than reusing an unverified file.
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && md5.equals(Md5Util.getFileMd5(file));
    }

    private void download() {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            ResponseBody body = HttpRequester.getInstance(context).getResponseBody(url);
            if (body != null) {
                // An unknown length (-1) becomes 1 so the percent division has a nonzero divisor;
                // stepLen is then 0 and every chunk triggers a report.
                int length = (int) body.contentLength();
                if (length == -1) {
                    length = 1;
                }
                byte[] buffer = new byte[1024 << 2];
                int total = 0;
                int percent;
                is = body.byteStream();
                fos = new FileOutputStream(apkPath);
                int len;
                int updateLen = 0;
                // One percent of the body. For a 500000-byte body stepLen is 5000, so with
                // 4096-byte reads the first report comes after 8192 bytes, at
                // (int)(8192/500000*100) = 1 percent.
                int stepLen = length / 100;
                if (useRoundBar) {
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        updateLen += len;
                        // Bytes since the last report build up in updateLen and are added to total
                        // only when a report fires.
                        if (updateLen >= stepLen || updateLen > length) {
                            total += updateLen;
                            percent = (int) ((double) total / length * 100);
                            updateRoundProgress(percent, 100);
                            updateLen = 0;
                        }
                    }
                    // Trailing bytes below stepLen never trigger a report, so 100 is set once the
                    // stream ends.
                    updateRoundProgress(100, 100);
                } else {
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        updateLen += len;
                        if (updateLen >= stepLen || updateLen > length) {
                            total += updateLen;
                            percent = (int) ((double) total / length * 100);
                            updateProgress(percent, 100);
                            updateLen = 0;
                        }
                    }
                    updateProgress(100, 100);
                }
                // An empty MD5 skips verification; a mismatch falls through to onFailed and leaves
                // the file in place.
                if (TextUtils.isEmpty(md5) || isFileMatch(apkPath, md5)) {
                    installApk(apkPath);
                    return;
                }
            } else {
                Log.d(TAG, "httpConnection error");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(is);
            closeQuietly(fos);
        }
        if (listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public void run() {
        Log.e(TAG, "update-->" + url);
        if (!isUrlValid(url)) {
            return;
        }
        if (isFileMatch(apkPath, md5)) {
            installApk(apkPath);
            return;
        }
        download();
    }

    /**
     * Only null and the empty string are rejected; a whitespace-only URL passes.
     */
    public static boolean isUrlValid(String url) {
        return url != null && !url.equals("");
    }

    public interface DownloadListener {
        void onComplete();

        void onFailed();
    }
}
