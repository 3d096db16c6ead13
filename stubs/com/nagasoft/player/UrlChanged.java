// Stand-in for the VJMS P2P engine, which no registry serves (see the class comment and README "Stand-ins").
package com.nagasoft.player;

/**
 * Stand-in for the VJMS P2P engine's address callback (the engine is served by no registry):
 * tells the plain address a vjms:// source is played from. Called on the engine's thread.
 */
public interface UrlChanged {

    void onUrlChanged(String url);
}
