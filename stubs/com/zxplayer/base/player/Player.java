// Stand-in for the zxplayer SDK, which no registry serves (see the class comment and README "Stand-ins").
package com.zxplayer.base.player;

/**
 * Stand-in for the zxplayer SDK's Player interface (the SDK is served by no registry).
 * The app only names it as the type of the player in PlayerListener callbacks.
 */
public interface Player {
}
