// Stand-in for Meta Audience Network's InterstitialAd, not the real library: there is no ad server
// here. loadAd reports it loaded on the main looper; show reports it displayed, then dismissed, as
// a full-screen ad that the user closes.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        if (adListener != null) adListener.onInterstitialDisplayed(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }
}
