/*
 * Shows RecommendDialog over a plain activity and checks its title, item rows and clicks.
 * playChannel is overridden so that the vid it receives is recorded instead of played. Clicking an
 * item whose package resolves for its action starts that activity, with the JSON extras turned
 * into intent extras, and dismisses the dialog. Clicking an item that does not resolve shows a
 * toast and keeps the dialog open, and the poster plays the info's channel. A null info, or an
 * info whose items are null, still shows, with an empty item list.
 */
package com.brivelia.live.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivelia.live.bean.ExitInfo;
import com.xw.app.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecommendDialogTest {
    private Activity activity;
    /**
     * Vids handed to playChannel, in the order it was called.
     */
    private final ArrayList<String> played = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The dialog with the live screen's part as ExitDialog hands it to VstLiveActivity. */
    private RecommendDialog dialog(ExitInfo info) {
        // Anonymous subclass that replaces only playChannel; everything else the dialog does runs
        // as usual.
        return new RecommendDialog(activity, info, R.string.exit_heading) {
            @Override
            protected void playChannel(String channelVid) {
                played.add(channelVid);
            }
        };
    }

    @Test
    public void theItemsShowAndAClickLaunchesTheAppOrPlaysTheChannel() {
        // Of the constructor values, the test relies on two: 体育直播, which shows as the title, and
        // 10002, the vid the poster plays.
        ExitInfo info = new ExitInfo(1, "", "", "体育直播", "", "精彩赛事", "9.0", "", "", "", "", "10002", "", "");
        info.items = new ArrayList<>();
        // The first item has an action, JSON extras and a package. The second has only a package
        // and no registered resolve info, so it counts as not installed.
        info.items.add(info.new ExitInfoItem("", "电视游戏", "", "好玩", "", "com.example.PLAY",
                "{\"id\":7,\"from\":\"live\"}", "com.example.tvgame"));
        info.items.add(info.new ExitInfoItem("", "电影", "", "", "", "", "", "com.example.movie"));
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.tvgame";
        game.activityInfo.name = "com.example.tvgame.Play";
        // Registers an activity for the first item's action within its package, which is what
        // makes that item count as installed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.example.PLAY").setPackage("com.example.tvgame"), game);

        RecommendDialog dialog = dialog(info);
        dialog.show();
        assertEquals("体育直播", ((TextView) dialog.findViewById(R.id.exit_title)).getText().toString());
        ViewGroup items = (ViewGroup) dialog.findViewById(R.id.exit_items);
        assertEquals(2, items.getChildCount());
        assertEquals("电视游戏", ((TextView) items.getChildAt(0).findViewById(R.id.exit_item_title)).getText().toString());

        items.getChildAt(1).performClick();
        // The toast is the item's title followed by 未安装, and the dialog stays open.
        assertEquals("电影 未安装", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        items.getChildAt(0).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.PLAY", launched.getAction());
        // Each JSON key becomes an extra of its own type: id as the int 7 and from as a string.
        assertEquals(7, launched.getIntExtra("id", 0));
        assertEquals("live", launched.getStringExtra("from"));
        assertFalse(dialog.isShowing());

        // Shown again because the item click dismissed it.
        dialog.show();
        dialog.findViewById(R.id.exit_poster).performClick();
        assertEquals(Collections.singletonList("10002"), played);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noRecommendationOrNoItemsStillShow() {
        RecommendDialog dialog = dialog(null);
        dialog.show();
        assertTrue(dialog.isShowing());
        // Without info the recommendation area is gone, yet the dialog itself still shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.exit_recommend).getVisibility());

        // the quit ad's entry, as VstLiveActivity makes it
        ExitInfo ad = new ExitInfo(11, "", "", "", "", "", "", "", "", "", "", "", "", "");
        ad.items = null;
        // Null items must not throw; the container shows with no item rows.
        dialog.setExitInfo(ad);
        assertEquals(View.VISIBLE, dialog.getContainer().getVisibility());
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.exit_items)).getChildCount());
    }
}
