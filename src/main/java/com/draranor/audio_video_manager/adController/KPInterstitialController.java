/*
 * Keeps one interstitial ready from either AdMob or Audience Network. loadAd tries the preferred
 * network with tryOtherOnFailure set. That attempt's failure callback loads the other network with
 * the flag cleared, so each round makes at most two requests and cannot loop. Closing either ad
 * starts a fresh round from the preferred network, and show plays whichever ad object reports
 * loaded.
 */
package com.draranor.audio_video_manager.adController;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads one interstitial from the preferred network, or from the other one when that fails, and
 * loads the next after one is closed.
 */
public class KPInterstitialController {

    private Context mContext;
    private String admobInterstitialId;
    private String fanInterstitialId;
    /**
     * True tries AdMob first and falls back to Audience Network only after an AdMob failure; false
     * does the reverse.
     */
    private boolean admobFirst;
    /**
     * Each load replaces its own network's field, so an ad object from an earlier round stays
     * referenced until that network is loaded again.
     */
    private InterstitialAd mAdmobInterstitial;
    private com.facebook.ads.InterstitialAd mFanInterstitial;

    public KPInterstitialController(Context context, String admobInterstitialId, String fanInterstitialId, boolean admobFirst) {
        this.mContext = context;
        this.admobInterstitialId = admobInterstitialId;
        this.fanInterstitialId = fanInterstitialId;
        this.admobFirst = admobFirst;
    }

    public void loadAd() {
        if (admobFirst) {
            loadAdmobInterstitial(true);
        } else {
            loadFanInterstitial(true);
        }
    }

    private void loadAdmobInterstitial(final boolean tryOtherOnFailure) {
        mAdmobInterstitial = new InterstitialAd(mContext);
        mAdmobInterstitial.setAdUnitId(admobInterstitialId);
        mAdmobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (tryOtherOnFailure) loadFanInterstitial(false);
            }

            @Override
            public void onAdLeftApplication() {
                // AdMob's click is counted when the ad takes the user out of the app.
                KPUtils.validateClick(mContext);
            }

            @Override
            public void onAdClosed() {
                // Loading again after the close keeps an ad ready for the next show call.
                loadAd();
            }
        });
        mAdmobInterstitial.loadAd(new AdRequest.Builder().build());
    }

    private void loadFanInterstitial(final boolean tryOtherOnFailure) {
        mFanInterstitial = new com.facebook.ads.InterstitialAd(mContext, fanInterstitialId);
        mFanInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (tryOtherOnFailure) loadAdmobInterstitial(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(mContext);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        mFanInterstitial.loadAd();
    }

    /**
     * Both fields are checked because either network may hold the loaded ad. When both have one,
     * AdMob's is shown, and with neither loaded the call does nothing.
     */
    public void show() {
        if (mAdmobInterstitial != null && mAdmobInterstitial.isLoaded()) {
            mAdmobInterstitial.show();
        } else if (mFanInterstitial != null && mFanInterstitial.isAdLoaded()) {
            mFanInterstitial.show();
        }
    }
}
