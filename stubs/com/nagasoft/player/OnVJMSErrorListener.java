// Stand-in for the VJMS P2P engine's error callback, which no registry serves.
package com.nagasoft.player;

/**
 * The source of the address being played cannot be reached. Called on the engine's thread.
 */
public interface OnVJMSErrorListener {

    void onVJMSError(int code);
}
