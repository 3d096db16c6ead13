// Stand-in for the TVBlack ad SDK's AdCloseListener (com.tvblack.tv.ad.iface.AdCloseListener),
// which no registry serves.
package com.tvblack.tv.ad.iface;

public interface AdCloseListener extends AdListener {
    void close();
}
