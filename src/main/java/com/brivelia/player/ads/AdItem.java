/*
 * Plain holder filled by AdsManager.loadAds and read by show.
 */
package com.brivelia.player.ads;

/**
 * One banner ad over the player: its image and where it goes.
 */
public class AdItem {
    public String src;
    public int left;
    public int top;
    public int width;
    public int height;
}
