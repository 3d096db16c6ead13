/*
 * Resolves a persistent device identifier by trying, in order, the preference store, a file in
 * internal storage and system settings. A random UUID is generated only when all three are empty.
 * Whatever value is found is written back to the stores ahead of it, so later calls return from
 * the preference lookup at once.
 */
package com.brivelia.live.helper;

import android.provider.Settings;
import android.text.TextUtils;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.util.FileDownloader;
import com.brivelia.dev.common.util.LogUtil;

import java.io.File;
import java.util.UUID;

public class UuidManager {

    /**
     * custom_uuid = preference
     * analytic_uuid = 内部存储
     * custom_uuid = system
     *
     * @return uuid
     */
    public static String getUuid() {
        // A non-empty preference value is returned without touching the file or system settings.
        String uuid = PreferenceUtil.getString("custom_uuid");
        try {
            if (TextUtils.isEmpty(uuid)) {
                File uuidFile = FileDownloader.getFile(ComponentContext.getContext(), "analytic_uuid");
                if (FileDownloader.checkFile(uuidFile)) {
                    uuid = FileDownloader.readString(uuidFile);
                }
                // If the file gave a value, only the preference store is updated from it;
                // otherwise system settings are tried.
                if (TextUtils.isEmpty(uuid)) {
                    // A value found in system settings is copied to the file and preference but
                    // never written back to settings.
                    uuid = getUuidFromSystem();
                    if (TextUtils.isEmpty(uuid)) {
                        // A newly generated UUID is stored in all three places.
                        uuid = UUID.randomUUID().toString();
                        PreferenceUtil.putString("custom_uuid", uuid);
                        if (FileDownloader.checkFile(uuidFile)) {
                            FileDownloader.writeString(uuid, uuidFile);
                        }
                        saveUuidToSystem(uuid);
                    } else {
                        // save uuid
                        if (FileDownloader.checkFile(uuidFile)) {
                            FileDownloader.writeString(uuid, uuidFile);
                        }
                        PreferenceUtil.putString("custom_uuid", uuid);
                    }
                } else {
                    //save into preference
                    PreferenceUtil.putString("custom_uuid", uuid);
                }
            }
        } catch (Throwable e) {
            // Any Throwable is swallowed and the value reached so far is returned, which may still
            // be null or empty.
            e.printStackTrace();
        }
        return uuid;
    }

    /**
     * 从系统获取uuid
     *
     * @return uuid
     */
    public static String getUuidFromSystem() {
        try {
            return Settings.System.getString(ComponentContext.getContext().getContentResolver(), "custom_uuid");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("zip", "getUuid2System fail");
        }
        return null;
    }

    /**
     * 保存到系统
     *
     * @param uuid the uuid to save
     */
    public static void saveUuidToSystem(String uuid) {
        try {
            // Writing system settings needs the WRITE_SETTINGS permission; failures are logged and
            // ignored.
            Settings.System.putString(ComponentContext.getContext().getContentResolver(), "custom_uuid", uuid);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("zip", "putUuid2System fail");
        }
    }
}
