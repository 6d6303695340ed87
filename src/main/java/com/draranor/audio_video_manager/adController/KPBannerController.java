/*
 * Fills one holder view with a banner, trying the AdMob and Audience Network formats in an order
 * fixed by the priority policy. A Builder collects the activity, the three unit ids, the policy
 * and the holder, and requestBannerAds builds the order and starts the first load. Each network's
 * listener calls showBanner on success or loadNextBanner on failure, so the shared loadOrder and
 * nextLoad fields drive a chain that starts one load at a time. The owner must forward pause,
 * resume and destroy to the lifecycle methods.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class KPBannerController {

    private Activity mActivity;
    private String admobBannerId;
    private String fanBannerId;
    private String fanNativeBannerId;
    private int adPriorityPolicy;
    private ViewGroup bannerHolder;

    /**
     * Network order for the current request. It is set by requestBannerAds, so loadNextBanner must
     * not run before that.
     */
    private int[] loadOrder;
    /**
     * Index into loadOrder of the next network to try. It reaches loadOrder.length once every
     * network has been tried.
     */
    private int nextLoad;
    /**
     * The three ad objects are kept so the lifecycle methods can pause, resume or destroy
     * whichever were created. Each stays null until its network is tried.
     */
    private AdView mAdmobBanner;
    private com.facebook.ads.AdView mFanBanner;
    private NativeBannerAd mFanNativeBanner;

    /**
     * Copies the builder's values only; nothing is requested until requestBannerAds.
     */
    private KPBannerController(Builder builder) {
        mActivity = builder.mActivity;
        admobBannerId = builder.admobBannerId;
        fanBannerId = builder.fanBannerId;
        fanNativeBannerId = builder.fanNativeBannerId;
        adPriorityPolicy = builder.adPriorityPolicy;
        bannerHolder = builder.bannerHolder;
    }

    /**
     * AD_PRIORITY_POLICY_ADMOB_FIRST tries the AdMob banner, then the Audience Network banner and
     * native banner; any other policy tries Audience Network first. A failed load tries the next
     * one, and the first banner that loads fills the holder.
     */
    public void requestBannerAds() {
        if (adPriorityPolicy == ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST) {
            loadOrder = new int[]{KPAdConstant.ADMOB_BANNER_ID, KPAdConstant.FAN_BANNER_ID, KPAdConstant.FAN_NATIVE_BANNER_ID};
        } else {
            loadOrder = new int[]{KPAdConstant.FAN_BANNER_ID, KPAdConstant.FAN_NATIVE_BANNER_ID, KPAdConstant.ADMOB_BANNER_ID};
        }
        // Restarting at zero lets a repeated call walk the whole order again.
        nextLoad = 0;
        loadNextBanner();
    }

    private void loadNextBanner() {
        // After the last network fails, the chain stops here and the holder keeps whatever it
        // already showed.
        if (nextLoad >= loadOrder.length) return;
        // The post-increment reads the current entry and advances the index, so this load's
        // failure callback moves on to the following entry. With AdMob first: AdMob fails at index
        // 0 and nextLoad is 1, so the Audience Network banner is tried. If it and the native
        // banner also fail, nextLoad is 3 and the chain ends.
        switch (loadOrder[nextLoad++]) {
            case KPAdConstant.ADMOB_BANNER_ID:
                loadAdmobBanner();
                break;
            case KPAdConstant.FAN_BANNER_ID:
                loadFanBanner();
                break;
            case KPAdConstant.FAN_NATIVE_BANNER_ID:
                loadFanNativeBanner();
                break;
        }
    }

    private void loadAdmobBanner() {
        // A new AdView is made on each attempt, replacing any earlier reference in the field.
        mAdmobBanner = new AdView(mActivity);
        mAdmobBanner.setAdSize(AdSize.BANNER);
        mAdmobBanner.setAdUnitId(admobBannerId);
        mAdmobBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showBanner(mAdmobBanner);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The error code is ignored; any failure moves on to the next network in the
                // order.
                loadNextBanner();
            }

            @Override
            public void onAdOpened() {
                // For AdMob banners, opening the ad is what gets reported as a click. The Audience
                // Network formats report from onAdClicked.
                KPUtils.validateClick(mActivity);
            }
        });
        mAdmobBanner.loadAd(new AdRequest.Builder().build());
    }

    private void loadFanBanner() {
        mFanBanner = new com.facebook.ads.AdView(mActivity, fanBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        mFanBanner.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadNextBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                showBanner(mFanBanner);
            }

            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(mActivity);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        mFanBanner.loadAd();
    }

    private void loadFanNativeBanner() {
        mFanNativeBanner = new NativeBannerAd(mActivity, fanNativeBannerId);
        mFanNativeBanner.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadNextBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // A native banner has no view of its own, so it is rendered into the HEIGHT_50
                // template view before it is placed in the holder.
                showBanner(NativeBannerAdView.render(mActivity, mFanNativeBanner, NativeBannerAdView.Type.HEIGHT_50));
            }

            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(mActivity);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        });
        mFanNativeBanner.loadAd();
    }

    /**
     * Clearing the holder first means it shows exactly one banner, the latest that loaded.
     */
    private void showBanner(View banner) {
        bannerHolder.removeAllViews();
        bannerHolder.addView(banner);
    }

    /**
     * Only the AdMob view is paused and resumed here. The Audience Network objects are touched
     * only by onBannerDestroy.
     */
    public void onBannerPause() {
        if (mAdmobBanner != null) mAdmobBanner.pause();
    }

    public void onBannerResume() {
        if (mAdmobBanner != null) mAdmobBanner.resume();
    }

    /**
     * Destroys every ad object created during the chain, whether or not it was ever shown.
     */
    public void onBannerDestroy() {
        if (mAdmobBanner != null) mAdmobBanner.destroy();
        if (mFanBanner != null) mFanBanner.destroy();
        if (mFanNativeBanner != null) mFanNativeBanner.destroy();
    }

    /**
     * Unset ids stay null, and the policy defaults to AdMob first when setAdPriorityPolicy is not
     * called.
     */
    public static class Builder {
        private Activity mActivity;
        private String admobBannerId;
        private String fanBannerId;
        private String fanNativeBannerId;
        private int adPriorityPolicy = ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST;
        private ViewGroup bannerHolder;

        public Builder(Activity activity) {
            this.mActivity = activity;
        }

        public Builder setAdmobBannerId(String admobBannerId) {
            this.admobBannerId = admobBannerId;
            return this;
        }

        public Builder setFanBannerId(String fanBannerId) {
            this.fanBannerId = fanBannerId;
            return this;
        }

        public Builder setFanNativeBannerId(String fanNativeBannerId) {
            this.fanNativeBannerId = fanNativeBannerId;
            return this;
        }

        public Builder setAdPriorityPolicy(int adPriorityPolicy) {
            this.adPriorityPolicy = adPriorityPolicy;
            return this;
        }

        public Builder setBannerHolder(ViewGroup bannerHolder) {
            this.bannerHolder = bannerHolder;
            return this;
        }

        /**
         * Each call builds a separate controller from the builder's current values.
         */
        public KPBannerController build() {
            return new KPBannerController(this);
        }
    }
}
