package com.brivelia.player.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.live.LiveServiceRule;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.player.Media.VideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DynamicAdsManagerTest {
    @Rule
    public LiveServiceRule live = new LiveServiceRule();

    @Test
    public void aPushedAdShowsAtItsPlaceAndHides() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout panel = new RelativeLayout(activity);
        VideoView player = new VideoView(activity);
        panel.addView(player);
        activity.setContentView(panel);
        DynamicAdsInfo info = new DynamicAdsInfo(20, 40, 200, 100, live.service.getBaseUrl() + "/stream/ad.png");
        final LiveChannel channel = new LiveChannel();

        // as LiveControllerManager does on a play start after the show-ad broadcast
        final DynamicAdsManager ads = new DynamicAdsManager(player, info);
        final AtomicReference<DynamicAdsInfo> loaded = new AtomicReference<>();
        ads.loadAds(info, channel, new DynamicAdsManager.DynamicAdsListener() {
            @Override
            public void onLoaded(LiveChannel c, DynamicAdsInfo i) {
                loaded.set(i);
                ads.show(i, true);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (loaded.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertSame(info, loaded.get());
        assertEquals(2, panel.getChildCount());
        ImageView ad = (ImageView) panel.getChildAt(1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getDrawable());
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(ScreenParameter.getFitWidth(activity, 40), place.leftMargin);
        assertEquals(ScreenParameter.getFitWidth(activity, 200), place.width);

        // the hide broadcast, then a play after it: the ad stays down
        ads.setAdsVisible(info, false);
        assertEquals(View.GONE, ad.getVisibility());
        ads.show(info, false);
        assertEquals(View.GONE, ad.getVisibility());
    }
}
