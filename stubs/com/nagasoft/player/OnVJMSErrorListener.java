// Stand-in for the VJMS P2P engine, which no registry serves (see the class comment and README "Stand-ins").
package com.nagasoft.player;

/**
 * Stand-in for the VJMS P2P engine's error callback (the engine is served by no registry):
 * the source of the address being played cannot be reached. Called on the engine's thread.
 */
public interface OnVJMSErrorListener {

    void onVJMSError(int code);
}
