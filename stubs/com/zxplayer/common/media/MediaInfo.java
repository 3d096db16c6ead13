// Stand-in for the zxplayer SDK, which no registry serves (see the class comment and README "Stand-ins").
package com.zxplayer.common.media;

/**
 * Stand-in for the zxplayer SDK's MediaInfo (the SDK is served by no registry): one definition
 * (quality) of a stream, as PlayerListener.onDefinition reports them. The app only names the type.
 */
public class MediaInfo {
}
