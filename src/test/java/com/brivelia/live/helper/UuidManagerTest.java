/*
 * Checks that UuidManager.getUuid keeps a single id in three stores: the custom_uuid preference,
 * the analytic_uuid file and the custom_uuid system setting. It also checks that after the
 * preference is cleared, or the preference and the file together, the same id comes back and is
 * written back to the cleared stores.
 */
package com.brivelia.live.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.brivelia.dev.common.base.ComponentContext;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.util.FileDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UuidManagerTest {
    private Application app;
    private File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // getUuid and PreferenceUtil take no context, so the Application is set here before either
        // of them runs.
        ComponentContext.setApplication(app);
        file = FileDownloader.getFile(app, "analytic_uuid");
    }

    private String systemUuid() {
        return Settings.System.getString(app.getContentResolver(), "custom_uuid");
    }

    @Test
    public void oneIdIsKeptInAllThreeStores() {
        String uuid = UuidManager.getUuid();
        assertNotNull(uuid);
        assertEquals(uuid, PreferenceUtil.getString("custom_uuid"));
        assertEquals(uuid, FileDownloader.readString(file));
        assertEquals(uuid, systemUuid());
        // A second call returns the same id rather than making a new one.
        assertEquals(uuid, UuidManager.getUuid());
    }

    @Test
    public void theIdComesBackFromWhicheverStoreStillHasIt() {
        String uuid = UuidManager.getUuid();

        // An empty preference counts as missing, so the id is read from another store and saved
        // back to the preference.
        PreferenceUtil.putString("custom_uuid", "");
        assertEquals(uuid, UuidManager.getUuid());
        assertEquals(uuid, PreferenceUtil.getString("custom_uuid"));

        PreferenceUtil.putString("custom_uuid", "");
        // With the preference empty and the file deleted, only the system setting is left to
        // supply the id, and both cleared stores are filled again.
        file.delete();
        assertEquals(uuid, UuidManager.getUuid());
        assertEquals(uuid, PreferenceUtil.getString("custom_uuid"));
        assertEquals(uuid, FileDownloader.readString(file));
    }
}
