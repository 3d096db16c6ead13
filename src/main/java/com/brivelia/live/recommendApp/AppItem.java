/*
 * Parses one entry of the top-app list from JSON and carries its download state and task.
 * packageName and downloadUrl are required, and getString throws JSONException when either is
 * missing; the other fields fall back to defaults. status and downloadTask are the only mutable
 * fields, and callers set them as the download moves on.
 */
package com.brivelia.live.recommendApp;

import android.content.Context;

import com.brivelia.dev.common.util.Utils;
import com.brivelia.live.helper.DownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recommended app of the service's top-app list.
 */
public class AppItem {
    private final String packageName;
    private final int versionCode;
    private final String checksum;
    private final String name;
    private final String score;
    private final String iconUrl;
    private final String downloadUrl;
    /** 0 none, 1 downloading, 2 downloaded, 3 installed. */
    private int status;
    private DownloadTask downloadTask;

    public AppItem(JSONObject json) throws JSONException {
        packageName = json.getString("packageName");
        // Without its key, versionCode becomes 0, md5, name and icon become empty strings, and
        // score becomes "0".
        versionCode = json.optInt("versionCode");
        checksum = json.optString("md5");
        name = json.optString("name");
        score = json.optString("score", "0");
        iconUrl = json.optString("icon");
        downloadUrl = json.getString("downloadUrl");
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getName() {
        return name;
    }

    public String getScore() {
        return score;
    }

    public float getRating() {
        try {
            // A score that is not a number rates 0: "4.5" gives 4.5f, but "n/a" gives 0.
            return Float.parseFloat(score);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** Where DownloadTask saves this app's apk. */
    public String getApkPath(Context context) {
        // Dots become underscores, so package "a.b.c" maps to a_b_c.apk in the download folder:
        // one fixed path per package.
        return Utils.getDownloadDir(context) + "/" + packageName.replace(".", "_") + ".apk";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
}
