/*
 * Static helpers for network and IP lookups, package version and channel, reading assets and
 * resources, the app's temp and download folders, installing an APK through a FileProvider, the
 * installed-app list, and closing streams without throwing. FileDownloader and Md5Util rely on
 * closeIO. getResouceByName takes its context from ComponentContext rather than from a parameter.
 */
package com.brivelia.dev.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.brivelia.dev.common.base.ComponentContext;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class Utils {

    /** This device's LAN IPv4 address, "" when it has none. */
    public static String getIP() {
        try {
            // Takes the first non-loopback IPv4 address in the order the interfaces are listed, so
            // on a device with several networks it may belong to any of them. A null interface
            // list makes Collections.list throw, which also ends in "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isMobileNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getUmengChannel(Context context) {
        return ChannelHelper.getChannel(context, "live_91vst");
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo keeps the getters from throwing; versionCode is then 0 and
            // versionName null.
            return new PackageInfo();
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static int getRealVersionCode(Context context) {
        // Returns exactly getVersionCode's value.
        return getVersionCode(context);
    }

    public static String getVesionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /** The text of an asset, null when it can't be read. */
    public static String getFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole asset is buffered in memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            closeIO(in);
        }
    }

    /** The id of a resource of this app by type and name, 0 when there is none. */
    public static int getResouceByName(String defType, String name) {
        Context context = ComponentContext.getContext();
        // The lookup is by name at run time, so a renamed or removed resource gives 0 instead of a
        // build error.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static Drawable getLocalDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    public static File getTempDir(Context context) {
        // The folder sits under the cache folder, which the system may clear. mkdirs is repeated
        // on each call, and its result is not checked.
        File dir = new File(context.getCacheDir(), "temp");
        dir.mkdirs();
        return dir;
    }

    public static String getDownloadDir(Context context) {
        File dir = new File(context.getFilesDir(), "download");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static Intent getInstallIntent(File apk, Context context) {
        // The authority must match a FileProvider declared in the manifest as this package name
        // plus ".fileprovider", or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the intent start from a non-activity context, and the grant lets the
        // installer read the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void installApk(Context context, File apk) {
        context.startActivity(getInstallIntent(apk, context));
    }

    /** Package names of the installed apps. */
    public static ArrayList<String> getAppList(Context context) {
        ArrayList<String> list = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            list.add(info.packageName);
        }
        return list;
    }

    public static void closeIO(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Close failures are printed and swallowed, so callers can use this in finally
                // blocks without another try.
                e.printStackTrace();
            }
        }
    }
}
