// Stand-in for the zxplayer SDK, which no registry serves (see the class comment and README "Stand-ins").
package com.zxplayer.common.media;

import java.util.Map;

/**
 * Stand-in for the zxplayer SDK's MediaSource (the SDK is served by no registry): the address
 * ZxVideoView plays and the request headers sent with it (null = none).
 */
public class MediaSource {

    private final String url;

    private final Map<String, String> headers;

    public MediaSource(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
