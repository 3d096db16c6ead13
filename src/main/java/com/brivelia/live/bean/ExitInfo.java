/*
 * Data holders for the exit recommendations. Each ExitInfo carries its own display and launch
 * fields plus a list of ExitInfoItem entries with similar fields. Only focusOnDown and items are
 * not set by the constructor, so they stay 0 and null until assigned.
 */
package com.brivelia.live.bean;

import java.util.ArrayList;

/**
 * One exit recommendation (an app, an ad place when app = 11, or a channel) with its items.
 */
public class ExitInfo {
    public int app;
    public String minLogo;
    public String bg;
    public String title;
    public String titleId;
    public String subTitle;
    public String score;
    public String action;
    public String extras;
    public String pkname;
    public String apkurl;
    public String channelVid;
    public String appname;
    public String applogo;
    public int focusOnDown;
    /** may be null */
    public ArrayList<ExitInfoItem> items;

    /**
     * Fourteen positional arguments, most of them Strings, so their order matters and the compiler
     * cannot catch two swapped values.
     */
    public ExitInfo(int app, String minLogo, String bg, String title, String titleId, String subTitle,
                    String score, String action, String extras, String pkname, String apkurl,
                    String channelVid, String appname, String applogo) {
        this.app = app;
        this.minLogo = minLogo;
        this.bg = bg;
        this.title = title;
        this.titleId = titleId;
        this.subTitle = subTitle;
        this.score = score;
        this.action = action;
        this.extras = extras;
        this.pkname = pkname;
        this.apkurl = apkurl;
        this.channelVid = channelVid;
        this.appname = appname;
        this.applogo = applogo;
    }

    /** One item of the recommendation. */
    public class ExitInfoItem {
        public String icon;
        public String title;
        public String titleId;
        public String subTitle;
        public String score;
        public String action;
        public String extras;
        public String pkname;

        /**
         * Can only be called on an ExitInfo instance, as outer.new ExitInfoItem(...), because the
         * class is inner and not static; each item keeps a reference to that ExitInfo.
         */
        public ExitInfoItem(String icon, String title, String titleId, String subTitle, String score,
                            String action, String extras, String pkname) {
            this.icon = icon;
            this.title = title;
            this.titleId = titleId;
            this.subTitle = subTitle;
            this.score = score;
            this.action = action;
            this.extras = extras;
            this.pkname = pkname;
        }
    }
}
