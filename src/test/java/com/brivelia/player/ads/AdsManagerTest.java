package com.brivelia.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.player.Media.VideoView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @After
    public void tearDown() {
        SoManagerUtil.exit();
    }

    @Test
    public void theBannersOfAPlaceShowOverThePlayerAndANullPlaceTakesThemDown() throws Exception {
        final AtomicBoolean started = new AtomicBoolean();
        SoManagerUtil.startSoServer(live.app, new SoManagerUtil.OnCompleteListener() {
            @Override
            public void onComplete() {
                started.set(true);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!started.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(started.get());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout panel = new RelativeLayout(activity);
        VideoView player = new VideoView(activity);
        panel.addView(player);
        activity.setContentView(panel);

        // as LiveControllerManager shows the banners of the play address's "banFragment"
        final AdsManager ads = new AdsManager(player);
        AdsManager.AdsListener show = new AdsManager.AdsListener() {
            @Override
            public void onAdsLoaded(LiveChannel channel, ArrayList<AdItem> list) {
                ads.setAds(list);
                ads.show();
            }
        };
        ads.loadAds("live_top", new LiveChannel(), show);
        assertEquals(2, panel.getChildCount());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) ((ImageView) panel.getChildAt(1)).getLayoutParams();
        assertEquals(ScreenParameter.getFitWidth(activity, 40), place.leftMargin);
        assertEquals(ScreenParameter.getFitHeight(activity, 100), place.height);

        ads.loadAds(null, new LiveChannel(), show);
        assertEquals(1, panel.getChildCount());
    }
}
