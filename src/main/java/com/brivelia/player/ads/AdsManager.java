/*
 * Turns the configured banner list for a place into AdItem objects and lays them over the player
 * as image views. loadAds only parses, and it reports to the listener synchronously. setAds then
 * stores a list, and show replaces the banners it put up earlier. mBanners remembers exactly the
 * views this manager added, so show can remove them without touching the parent's other children.
 * Glide loads the images asynchronously.
 */
package com.brivelia.player.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.util.ScreenParameter;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.player.Media.VideoView;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Banner ads over the player. A play address names its banner place (its "banFragment"
 * parameter); the banners of each place come from the live service's configuration:
 * {@code ads: {place: [{src, left, top, width, height}]}}, places and sizes in 1280x720 design units.
 */
public class AdsManager {

    public interface AdsListener {
        void onAdsLoaded(LiveChannel channel, ArrayList<AdItem> ads);
    }

    private final VideoView mVideoView;
    private ArrayList<AdItem> mAds = new ArrayList<>();
    private final ArrayList<ImageView> mBanners = new ArrayList<>();

    public AdsManager(VideoView videoView) {
        mVideoView = videoView;
    }

    /**
     * Tells the listener at once the banners of a place. A null place has none, so showing them
     * takes the banners down.
     */
    public void loadAds(String position, LiveChannel channel, AdsListener listener) {
        ArrayList<AdItem> ads = new ArrayList<>();
        JSONObject places = SoManagerUtil.getConfig().optJSONObject("ads");
        // A null place or a missing ads object gives an empty list, not a failure, and the
        // listener is still called.
        JSONArray list = position == null || places == null ? null : places.optJSONArray(position);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            // Entries that are not objects or have no src are skipped. Missing numbers become 0
            // through optInt.
            if (json != null && !TextUtils.isEmpty(json.optString("src"))) {
                AdItem ad = new AdItem();
                ad.src = json.optString("src");
                ad.left = json.optInt("left");
                ad.top = json.optInt("top");
                ad.width = json.optInt("width");
                ad.height = json.optInt("height");
                ads.add(ad);
            }
        }
        listener.onAdsLoaded(channel, ads);
    }

    public void setAds(ArrayList<AdItem> ads) {
        // Null is stored as an empty list, so show can iterate without a check. The given list is
        // kept as is, so later changes to it appear on the next show call.
        mAds = ads == null ? new ArrayList<AdItem>() : ads;
    }

    /** Puts the banners set last over the player, in place of those shown before. */
    public void show() {
        // Removal happens in the same parent that placeOver adds to, so the old banners and the
        // new ones live in one container.
        ViewGroup panel = (ViewGroup) mVideoView.getParent();
        for (ImageView banner : mBanners) {
            panel.removeView(banner);
        }
        mBanners.clear();
        for (AdItem ad : mAds) {
            ImageView banner = placeOver(mVideoView, ad.left, ad.top, ad.width, ad.height);
            Glide.with(banner.getContext()).load(ad.src).into(banner);
            mBanners.add(banner);
        }
    }

    /** A new image view over the player at left/top with width/height (1280x720 design units). */
    static ImageView placeOver(VideoView videoView, int left, int top, int width, int height) {
        Context context = videoView.getContext();
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Size and margins all pass through ScreenParameter, so the banner scales like the app's
        // other design-unit sizes. The margins only take effect if the parent reads RelativeLayout
        // params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ScreenParameter.getFitWidth(context, width), ScreenParameter.getFitHeight(context, height));
        params.leftMargin = ScreenParameter.getFitWidth(context, left);
        params.topMargin = ScreenParameter.getFitHeight(context, top);
        ((ViewGroup) videoView.getParent()).addView(image, params);
        return image;
    }
}
