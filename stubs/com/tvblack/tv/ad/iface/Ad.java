// Stand-in for the TVBlack ad SDK's Ad (com.tvblack.tv.ad.iface.Ad), which no registry serves.
// An ad service is not rebuilt here: the Ad that Builder builds has nothing to show.
package com.tvblack.tv.ad.iface;

public interface Ad {
    void show();

    void close();
}
