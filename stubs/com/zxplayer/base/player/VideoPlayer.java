// Stand-in for the zxplayer SDK's VideoPlayer interface, which no registry serves.
package com.zxplayer.base.player;

/**
 * The player handed to the main PlayerListener callbacks.
 */
public interface VideoPlayer extends Player {

    /** Moves playback to ms milliseconds from the start. */
    void seekTo(int ms);
}
