// Stand-in for the zxplayer SDK's MediaSource, which no registry serves: the address ZxVideoView
// plays.
package com.zxplayer.common.media;

import java.util.Map;

public class MediaSource {

    private final String url;

    public MediaSource(String url, Map<String, String> headers) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
