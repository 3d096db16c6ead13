/*
 * Streams a URL's body into a ".part" file in the app's temp folder on a worker thread, then
 * renames it to the wanted name, so the name only appears once the whole body is written. The
 * listener is called on that worker thread: onStart, then onProgress for each read, then
 * onComplete or onError. A failure before the body arrives gives onError without onStart. The
 * other helpers work in the app's files folder and report failure as false or null rather than
 * throwing.
 */
package com.brivelia.dev.common.util;

import android.content.Context;

import com.brivelia.net.HttpRequester;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Downloads to the temp folder, and reads and writes small text files of the app.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onStart();

        void onProgress(long done, long total);

        void onError(String msg);

        void onComplete();
    }

    public static void download(final Context context, final String url, final String fileName,
                                final DownloadListener listener) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                File target = new File(Utils.getTempDir(context), fileName);
                File part = new File(target.getPath() + ".part");
                InputStream in = null;
                OutputStream out = null;
                try {
                    ResponseBody body = HttpRequester.getInstance(context).getResponseBody(url);
                    if (body == null) {
                        listener.onError("no answer from " + url);
                        return;
                    }
                    listener.onStart();
                    // This is -1 when the length isn't known, so listeners must not assume total >
                    // 0.
                    long total = body.contentLength();
                    in = body.byteStream();
                    out = new FileOutputStream(part);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Called once per read of up to 8192 bytes, with the running byte count.
                        listener.onProgress(done, total);
                    }
                    // The stream is closed before the rename so all bytes are in the part file
                    // first.
                    out.close();
                    if (!part.renameTo(target)) {
                        listener.onError("can't write " + target);
                        return;
                    }
                    listener.onComplete();
                } catch (Exception e) {
                    listener.onError(String.valueOf(e.getMessage()));
                } finally {
                    Utils.closeIO(in);
                    Utils.closeIO(out);
                    // After a successful rename the part file no longer exists. On any failure,
                    // this removes the partial download.
                    part.delete();
                }
            }
        });
    }

    public static File getFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /** Creates the file when it is missing; false when it can't be had. */
    public static boolean checkFile(File file) {
        try {
            file.getParentFile().mkdirs();
            // A file with no parent throws inside the try and gives false.
            return file.exists() || file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    public static String readString(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The array is sized to the length at open time. The loop stops at end of file or when
            // the array is full, and only off bytes are decoded.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
            return new String(data, 0, off, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            Utils.closeIO(in);
        }
    }

    public static void writeString(String text, File file) {
        OutputStream out = null;
        try {
            // Any existing content is replaced. Failures are printed, not reported to the caller.
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeIO(out);
        }
    }
}
