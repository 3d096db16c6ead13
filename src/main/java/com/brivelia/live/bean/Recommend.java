/*
 * Immutable value holding a recommendation's time, text and channel id, all set once by the
 * constructor and only read through the getters.
 */
package com.brivelia.live.bean;

/**
 * A programme recommendation shown as a notice at its time.
 */
public class Recommend {
    private final long time;
    private final String content;
    private final String vid;

    /**
     * No argument is checked, so a null content or vid reaches callers unchanged.
     */
    public Recommend(long time, String content, String vid) {
        this.time = time;
        this.content = content;
        this.vid = vid;
    }

    /** server time, ms */
    public long getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    /** the channel to play */
    public String getVid() {
        return vid;
    }
}
