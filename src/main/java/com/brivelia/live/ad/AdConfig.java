/*
 * Constant string keys used by the ad calls: one application key and one id per ad slot. They are
 * read statically and no instances are needed.
 */
package com.brivelia.live.ad;

/**
 * Keys of the TVBlack ad network: the app and its three ad slots.
 */
public class AdConfig {
    public static final String appKey = "brivelia_live";
    /** exit dialog ad (APP_QUIT) */
    public static final String adId = "live_quit";
    /** interaction ad shown after ChannelParser.getShowAdTime() */
    public static final String INTERACTION_AD_ID = "live_interaction";
    /** content ad in the EPG window */
    public static final String CONTENT_AD_ID = "live_content";
}
