// Stand-in for the zxplayer SDK's Player interface, which no registry serves.
package com.zxplayer.base.player;

/**
 * The app only names it as the type of the player in PlayerListener callbacks.
 */
public interface Player {
}
