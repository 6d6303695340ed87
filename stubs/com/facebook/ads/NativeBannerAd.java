// Stand-in for Meta Audience Network's NativeBannerAd, not the real library: there is no ad server
// here. loadAd reports a loaded ad on the main looper; NativeBannerAdView draws it.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeBannerAd implements Ad {
    private final String placementId;
    private NativeAdListener adListener;

    public NativeBannerAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    NativeAdListener getAdListener() {
        return adListener;
    }

    String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded(NativeBannerAd.this);
            }
        });
    }

    public void destroy() {
        adListener = null;
    }
}
