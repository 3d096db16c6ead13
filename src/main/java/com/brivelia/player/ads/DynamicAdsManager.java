/*
 * Keeps at most one image view over the player for the pushed ad, and one decoded bitmap. loadAds
 * fetches the bitmap through Glide and records which info it belongs to. show creates or reuses
 * the view for the given info and fills it only when the loaded bitmap belongs to that same info
 * object. Object identity, not equal fields, links the view, the bitmap and the info, so a new
 * DynamicAdsInfo with the same values rebuilds the view. setAdsVisible is the shared way in for
 * showing and hiding.
 */
package com.brivelia.player.ads;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivelia.dev.common.util.LogUtil;
import com.brivelia.live.db.LiveChannel;
import com.brivelia.player.Media.VideoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * The pushed ad (the DynamicAdsInfo of the show-ad broadcast): its src image over the player at
 * left/top with width/height (1280x720 design units) until hidden.
 */
public class DynamicAdsManager {
    private static final String TAG = "DynamicAdsManager";

    public interface DynamicAdsListener {
        void onLoaded(LiveChannel channel, DynamicAdsInfo info);
    }

    private final VideoView mVideoView;
    /** the ad the view stands for */
    private DynamicAdsInfo mInfo;
    private ImageView mAdView;
    private DynamicAdsInfo mLoadedInfo;
    private Bitmap mLoaded;

    public DynamicAdsManager(VideoView videoView, DynamicAdsInfo info) {
        mVideoView = videoView;
        mInfo = info;
    }

    /** Fetches the image of info; the listener hears when it is ready to show (on the main thread). */
    public void loadAds(final DynamicAdsInfo info, final LiveChannel channel, final DynamicAdsListener listener) {
        // With no info or no src nothing happens, and the listener is never called.
        if (info == null || TextUtils.isEmpty(info.src)) {
            return;
        }
        Glide.with(mVideoView.getContext()).load(info.src).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // The result is stored before the listener runs, so a show called from onLoaded
                // finds info == mLoadedInfo and sets the bitmap.
                mLoadedInfo = info;
                mLoaded = resource;
                listener.onLoaded(channel, info);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A failure is only logged. The listener is not told, and any bitmap loaded
                // earlier stays stored.
                LogUtil.e(TAG, "ad image not loaded: " + info.src);
            }
        });
    }

    /**
     * Shows the ad of info over the player. isRepeat says whether the pushed ad is still on for
     * this play; LiveControllerManager passes false after a channel change or a hide, and the ad
     * then stays down.
     */
    public void show(DynamicAdsInfo info, boolean isRepeat) {
        if (info == null || !isRepeat) {
            setAdsVisible(info, false);
            return;
        }
        // A new view is made when none exists or the info object has changed. The old view is
        // removed from the parent first, so two pushed ads never stack.
        if (mAdView == null || info != mInfo) {
            if (mAdView != null) {
                ((ViewGroup) mVideoView.getParent()).removeView(mAdView);
            }
            mAdView = AdsManager.placeOver(mVideoView, info.left, info.top, info.width, info.height);
            mInfo = info;
        }
        // A newly made view stays empty until this info's image has loaded. A show after loading
        // fills it.
        if (info == mLoadedInfo) {
            mAdView.setImageBitmap(mLoaded);
        }
        mAdView.setVisibility(View.VISIBLE);
    }

    /** Shows the ad of info, or hides whichever ad is up. */
    public void setAdsVisible(DynamicAdsInfo info, boolean visible) {
        if (visible) {
            show(info, true);
        } else if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
    }
}
