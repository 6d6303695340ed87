// Stand-in for Meta Audience Network's NativeAd, not the real library: there is no ad server here.
// loadAd reports a loaded ad on the main looper whose texts name this stand-in and its placement;
// a tap on a view registered for interaction reports a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener adListener;
    private List<View> clickableViews;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public String getAdvertiserName() {
        return "Audience Network stand-in";
    }

    public String getAdBodyText() {
        return "Native ad for placement " + placementId;
    }

    public String getAdSocialContext() {
        return "Sponsored";
    }

    public boolean hasCallToAction() {
        return true;
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public void registerViewForInteraction(View adView, MediaView mediaView, AdIconView adIconView,
                                           List<View> clickableViews) {
        this.clickableViews = clickableViews;
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adListener != null) adListener.onAdClicked(NativeAd.this);
                }
            });
        }
    }

    public void unregisterView() {
        if (clickableViews == null) return;
        for (View view : clickableViews) {
            view.setOnClickListener(null);
        }
        clickableViews = null;
    }

    public void destroy() {
        unregisterView();
        adListener = null;
    }
}
