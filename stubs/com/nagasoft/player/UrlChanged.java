// Stand-in for the VJMS P2P engine's address callback, which no registry serves.
package com.nagasoft.player;

/**
 * Tells the plain address a vjms:// source is played from. Called on the engine's thread.
 */
public interface UrlChanged {

    void onUrlChanged(String url);
}
