package com.brivelia.player.notice;

import android.text.TextUtils;

import java.net.URLDecoder;

/**
 * A notice that a channel source stands for instead of a stream: the source "notice://TEXT" shows
 * TEXT over the stopped player. TEXT is plain text, percent-encoded where it must carry '#', '$'
 * or '%' (the characters a source list reserves), with '+' for a space; e.g.
 * "notice://本频道暂停播放%23请观看其他频道".
 */
public class NoticeInfo {

    /**
     * The decoded, trimmed text, which is never empty because parse is the only way to build an
     * instance; NoticeManager reads it directly.
     */
    final String message;

    private NoticeInfo(String message) {
        this.message = message;
    }

    /** The notice of the payload after "notice://"; null when it is blank or badly encoded. */
    public static NoticeInfo parse(String payload) {
        if (payload == null) {
            return null;
        }
        String message;
        try {
            // URLDecoder turns '+' into a space and each %XX into a byte, and a malformed escape
            // such as a lone '%' throws, which the catch turns into null.
            message = URLDecoder.decode(payload, "UTF-8").trim();
        } catch (Exception e) {
            return null;
        }
        return TextUtils.isEmpty(message) ? null : new NoticeInfo(message);
    }
}
