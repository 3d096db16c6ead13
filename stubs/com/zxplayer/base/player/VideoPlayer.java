// Stand-in for the zxplayer SDK, which no registry serves (see the class comment and README "Stand-ins").
package com.zxplayer.base.player;

/**
 * Stand-in for the zxplayer SDK's VideoPlayer interface (the SDK is served by no registry):
 * the player handed to the main PlayerListener callbacks.
 */
public interface VideoPlayer extends Player {

    /** Moves playback to ms milliseconds from the start. */
    void seekTo(int ms);
}
