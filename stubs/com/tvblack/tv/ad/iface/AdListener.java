// Stand-in for the TVBlack ad SDK's AdListener (com.tvblack.tv.ad.iface.AdListener), which no
// registry serves.
package com.tvblack.tv.ad.iface;

public interface AdListener {
    void prepare(boolean ready);

    void failure();

    void success(String s);

    void click(String s);

    void jump();
}
