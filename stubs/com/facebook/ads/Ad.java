// Stand-in for Meta Audience Network's Ad, not the real library: what every ad can do.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
