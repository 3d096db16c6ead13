// Stand-in for the zxplayer SDK's MediaInfo, which no registry serves.
package com.zxplayer.common.media;

/**
 * One definition
 * (quality) of a stream, as PlayerListener.onDefinition reports them. The app only names the type.
 */
public class MediaInfo {
}
