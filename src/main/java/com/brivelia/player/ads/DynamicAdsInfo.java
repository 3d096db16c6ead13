/*
 * Immutable holder of one pushed ad. The constructor takes top first, then left, width, height and
 * src, so callers must pass the arguments in that order.
 */
package com.brivelia.player.ads;

/**
 * A pushed ad: the image at src, shown at left/top with width/height.
 */
public class DynamicAdsInfo {
    public final int top;
    public final int left;
    public final int width;
    public final int height;
    public final String src;

    public DynamicAdsInfo(int top, int left, int width, int height, String src) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
        this.src = src;
    }
}
