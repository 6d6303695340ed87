// Stand-in for the Google Mobile Ads SDK's (AdMob) InterstitialAd, not the real library: there is
// no ad server here. loadAd reports it loaded on the main looper; show reports it opened, then
// closed, as a full-screen ad that the user dismisses.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (adListener != null) adListener.onAdOpened();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdClosed();
            }
        });
    }
}
