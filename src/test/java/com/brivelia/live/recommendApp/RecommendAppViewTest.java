package com.brivelia.live.recommendApp;

import static com.brivelia.live.LiveServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.RecyclerView;
import com.brivelia.live.LiveServiceRule;
import com.xw.app.main.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppViewTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule("/upgradedata");

    @After
    public void tearDown() {
        SoManagerUtil.exit();
    }

    /** which of a row's marks shows: 3 installed, 2 downloaded, 1 downloading, 0 to download */
    private static int shownState(View row) {
        int[] marks = {R.id.app_download, R.id.home_item_apps_progress, R.id.app_finish_tag, R.id.app_installed_tag};
        int shown = -1;
        for (int i = 0; i < marks.length; i++) {
            if (row.findViewById(marks[i]).getVisibility() == View.VISIBLE) {
                assertEquals(-1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void appsAreMarkedFromTheDeviceAndTheDownloadFolderAndAClickFetchesOne() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.versionCode = 2;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(live.app.getPackageManager()).installPackage(installed);
        byte[] apk = Files.readAllBytes(Paths.get(getClass().getResource("/upgradedata/stream/app.apk").toURI()));
        Files.write(new File(Utils.getDownloadDir(live.app), "com_example_downloaded.apk").toPath(), apk);
        final AtomicBoolean started = new AtomicBoolean();
        SoManagerUtil.startSoServer(live.app, () -> started.set(true));
        assertTrue(waitFor(started::get));

        Activity activity = Robolectric.setupActivity(Activity.class);
        RecommendAppView view = new RecommendAppView(activity);
        activity.setContentView(view);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.app_recycleView);
        assertTrue(waitFor(() -> list.getChildCount() == 3));
        assertEquals(3, shownState(list.getChildAt(0)));
        assertEquals(2, shownState(list.getChildAt(1)));
        assertEquals(0, shownState(list.getChildAt(2)));

        list.getChildAt(2).performClick();
        assertTrue(waitFor(() -> shownState(list.getChildAt(2)) == 2));
        assertTrue(Files.exists(new File(Utils.getDownloadDir(live.app), "com_example_fresh.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(live.app).getNextStartedActivity().getAction());
    }
}
