package com.brivelia.live.recommendApp;

import static com.brivelia.live.LiveServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.preference.PreferenceUtil;
import com.brivelia.dev.common.util.Utils;
import com.brivelia.dev.common.widget.RecyclerView;
import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.net.config.ApiConfig;
import com.brivelia.standin.LiveServiceStandIn;
import com.xw.app.main.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

    /** The so server started over the rule's service, then the view shown in an activity: its list. */
    private RecyclerView showList() throws Exception {
        final AtomicBoolean started = new AtomicBoolean();
        SoManagerUtil.startSoServer(live.app, () -> started.set(true));
        assertTrue(waitFor(started::get));

        Activity activity = Robolectric.setupActivity(Activity.class);
        RecommendAppView view = new RecommendAppView(activity);
        activity.setContentView(view);
        return (RecyclerView) view.findViewById(R.id.app_recycleView);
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
        final RecyclerView list = showList();
        assertTrue(waitFor(() -> list.getChildCount() == 3));
        assertEquals(3, shownState(list.getChildAt(0)));
        assertEquals(2, shownState(list.getChildAt(1)));
        assertEquals(0, shownState(list.getChildAt(2)));

        list.getChildAt(2).performClick();
        assertTrue(waitFor(() -> shownState(list.getChildAt(2)) == 2));
        assertTrue(Files.exists(new File(Utils.getDownloadDir(live.app), "com_example_fresh.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(live.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aFinishedDownloadIsMarkedOnItsAppsRowAfterItsRowWasScrolledToAnotherApp() throws Exception {
        // the service lists twelve apps to fetch, more than the list shows
        Path data = Files.createDirectories(Files.createTempDirectory("apps").resolve("stream")).getParent();
        Files.copy(Paths.get(getClass().getResource("/upgradedata/stream/app.apk").toURI()), data.resolve("stream/app.apk"));
        StringBuilder apps = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            apps.append(i == 0 ? "" : ",").append("{\"packageName\": \"com.example.app").append(i).append("\", \"versionCode\": 1, ")
                    .append("\"name\": \"应用\", \"md5\": \"a1a1f3963b87578c00eef7a190ae44b0\", \"downloadUrl\": \"/stream/app.apk\"}");
        }
        Files.write(data.resolve("config.json"), ("{\"top_apps\": {\"data\": [" + apps + "]}}").getBytes(StandardCharsets.UTF_8));
        live.service.stop();
        live.service = LiveServiceStandIn.start(data.toFile(), 0);
        PreferenceUtil.putString(ApiConfig.KEY_BASE_URL, live.service.getBaseUrl());
        final RecyclerView list = showList();
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        // a click on the first app, then scrolled on until its row shows another app
        View first = list.getChildAt(0);
        first.performClick();
        for (int i = 0; i < 20 && (first.getParent() != list || list.getChildAdapterPosition(first) == 0); i++) {
            list.scrollBy(0, 100);
        }
        assertTrue(waitFor(() -> shadowOf(live.app).peekNextStartedActivity() != null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shownState(first));
        list.scrollBy(0, -10000);
        assertEquals(2, shownState(list.getChildAt(0)));
    }
}
