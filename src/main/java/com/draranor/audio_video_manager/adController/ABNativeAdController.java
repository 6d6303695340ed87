/*
 * Keeps one shared controller that preloads a medium-rectangle banner through Google Mobile Ads
 * and a native ad through the Facebook Audience Network SDK, then places whichever one is ready
 * into a screen's adFrameLayout. loadProcessingNativeAd must run first: it stores both unit ids
 * and starts the loads. setProcessingNativeAd then tries the preferred network and falls back to
 * the other. Listeners set the loaded and processing flags, and the set methods read them. Showing
 * an ad starts a fresh load, and certain failed loads are retried later through a Handler.
 * onPause, onResume and onDestroy pass lifecycle events to the banner and reset state.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ABNativeAdController {

    /**
     * Compared against in setProcessingNativeAd; any other priority value, such as FAN_FIRST,
     * tries the native ad first.
     */
    public static final int AD_PRIORITY_POLICY_ADMOB_FIRST = 10;
    public static final int AD_PRIORITY_POLICY_FAN_FIRST = 20;
    /**
     * Single shared instance; only the Activity given on the first getInstance call is used, and
     * later arguments are ignored.
     */
    private static ABNativeAdController nativeAdController;
    private boolean mFanNativeAdLoaded = false;
    private boolean mAdmobBigAdLoaded = false;
    private boolean processingFanNativeAdRequest;
    private boolean processingAdmobAdRequest;
    private int adPriority = AD_PRIORITY_POLICY_ADMOB_FIRST;
    /**
     * Counts native-ad placements since the AdMob banner was last shown; showing the banner resets
     * it to 0.
     */
    private int fanNativeAdViewCount;
    private Timer retryTimer;
    private View mFanAdView;
    private NativeAd mFanBigNativeAd;
    private AdView mAdmobBigAd;
    private Handler mHandler;

    private Activity mActivity;
    private String fanAdId;
    private String admobAdId;
    private boolean canShowNativeAd;


    private ABNativeAdController(Activity mContext) {
        // Fixed when the instance is created; when false, loadProcessingNativeAd and
        // setProcessingNativeAd do nothing after their early checks.
        canShowNativeAd = KPAdIDRetriever.getInstance().canShowNativeAd(mContext);
    }

    public static ABNativeAdController getInstance(Activity mContext) {
        if (nativeAdController == null) {
            nativeAdController = new ABNativeAdController(mContext);
        }
        return nativeAdController;
    }

    private void adAdmobAd(FrameLayout adFrameLayout, AdView mAdView) {
        // A view can have only one parent, so the banner is detached from any earlier screen's
        // frame before addView, which would otherwise throw.
        if (mAdView.getParent() != null) {
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
        }

        adFrameLayout.addView(mAdView);
    }

    private void changeBackground(LinearLayout layout) {
        try {
            layout.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {

        }
    }

    private Handler getHandler() {
        if (mHandler == null) {
            // Created on first use with the no-argument constructor, so it posts to the looper of
            // the thread making the call.
            mHandler = new Handler();
        }
        return mHandler;
    }

    private void inflateNativeAd(NativeAd nativeAd, Context mContext) {

        // Clears any earlier registration before the ad is bound to the newly inflated layout.
        nativeAd.unregisterView();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflate the Ad view.
        View adView = inflater.inflate(R.layout.fan_custom_native_ad_layout, null, false);
        // Add the AdChoices icon
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Inserted at index 0 so the AdChoices icon comes first in its container.
        AdChoicesView adChoicesView = new AdChoicesView(mContext, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE, so the button keeps its space when the ad has no call to
        // action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdCallToAction);

        // Besides the media and icon views, only the call-to-action button is registered as
        // clickable.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);

        // Kept so that setFanNativeAd can place this inflated view later.
        mFanAdView = adView;
    }

    private void loadAdMobNativeAd(final Context context) {
        if (context == null) return;

        // Stays true until onAdLoaded, including through failures, so the set methods do not start
        // a second request while a retry is pending.
        processingAdmobAdRequest = true;
        mAdmobBigAd = new AdView(context);
        mAdmobBigAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdmobBigAd.setAdUnitId(admobAdId);
        mAdmobBigAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // No-fill, network and internal errors are retried after 30000 ms (30 seconds);
                // other error codes are not retried.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL || errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR
                        || errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    retryAfterGivenTime(context, true, 30000);
                }
            }

            @Override
            public void onAdLoaded() {
                processingAdmobAdRequest = false;
                mAdmobBigAdLoaded = true;
            }


            @Override
            public void onAdOpened() {
                KPUtils.validateClick(context);
            }
        });
        mAdmobBigAd.loadAd(new AdRequest.Builder().build());
    }

    private void loadFanNativeAd(final Context context) {
        if (context == null) {
            return;
        }
        processingFanNativeAdRequest = true;
        // Each load replaces the earlier NativeAd reference, which lets onAdLoaded drop callbacks
        // that come from an older instance.
        mFanBigNativeAd = new NativeAd(context, fanAdId);
        mFanBigNativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Codes 1000, 1001, 2000 and 2001 are retried after 30 seconds, and 1002 after
                // 1800000 ms (30 minutes); any other code is not retried.
                if (adError.getErrorCode() == 1001 || adError.getErrorCode() == 2000 || adError.getErrorCode() == 2001
                        || adError.getErrorCode() == 1000) {
                    retryAfterGivenTime(context, false, 30000);
                } else if (adError.getErrorCode() == 1002) {
                    retryAfterGivenTime(context, false, 1800000);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mFanBigNativeAd == null || mFanBigNativeAd != ad) {
                    return;
                }
                try {
                    processingFanNativeAdRequest = false;
                    inflateNativeAd(mFanBigNativeAd, context);
                    // Set only after inflation succeeds; if inflation throws, the ad stays marked
                    // not loaded.
                    mFanNativeAdLoaded = true;
                } catch (Exception e) {
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                KPUtils.validateClick(context);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }
        });
        mFanBigNativeAd.loadAd();
    }

    /**
     * givenTime is in milliseconds; isAdMob chooses which of the two loaders the posted runnable
     * calls again.
     */
    private void retryAfterGivenTime(final Context context, final boolean isAdMob, int givenTime) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isAdMob) {
                        loadAdMobNativeAd(context);
                    } else {
                        loadFanNativeAd(context);
                    }
                } catch (Exception e) {

                }
                if (retryTimer != null) {
                    retryTimer.cancel();
                    retryTimer.purge();
                }
            }
        };
        getHandler().postDelayed(runnable, givenTime);
    }

    private boolean setAdMobNativeAd(Activity activity, LinearLayout mainLayout) {
        FrameLayout adFrameLayout = mainLayout.findViewById(R.id.adFrameLayout);
        // The frame is emptied first, so a false return leaves it blank for the fallback network
        // to fill.
        adFrameLayout.removeAllViews();
        if (mAdmobBigAdLoaded && mAdmobBigAd != null) {
            // Showing the banner re-enables the native ad for one more turn in setFanNativeAd.
            fanNativeAdViewCount = 0;
            changeBackground(mainLayout);
            adAdmobAd(adFrameLayout, mAdmobBigAd);
            if (!processingAdmobAdRequest) {
                // The loaded view has been consumed, so load a new one
                loadAdMobNativeAd(activity.getApplicationContext());
            }
            return true;
        }
        // A load starts only when no banner object exists at all, for example after onDestroy; if
        // a banner exists but has not loaded yet, the method waits for it.
        if (mAdmobBigAd == null) {
            mAdmobBigAdLoaded = false;
            if (!processingAdmobAdRequest) {
                loadAdMobNativeAd(activity.getApplicationContext());
            }
        }
        return false;
    }

    private boolean setFanNativeAd(Activity activity, LinearLayout mMainLayout) {
        FrameLayout adFrameLayout = mMainLayout.findViewById(R.id.adFrameLayout);
        adFrameLayout.removeAllViews();
        if (mFanNativeAdLoaded && mFanAdView != null) {
            // Example: with the count at 0 the native ad is shown and the count becomes 1; after
            // that it is shown again only while no AdMob banner is loaded, until a banner showing
            // resets the count.
            if (fanNativeAdViewCount < 1 || (fanNativeAdViewCount >= 1 && !mAdmobBigAdLoaded)) {
                fanNativeAdViewCount++;
                // The view may still sit in an earlier screen's frame, as in adAdmobAd.
                if (mFanAdView.getParent() != null) {
                    ((ViewGroup) mFanAdView.getParent()).removeView(mFanAdView);
                }
                adFrameLayout.addView(mFanAdView);

                if (!processingFanNativeAdRequest) {
                    // The loaded view has been consumed, so load a new one
                    loadFanNativeAd(activity.getApplicationContext());
                }
                return true;
            }
        }
        return false;
    }

    private void startTimer(Runnable runnable, int delay) {
        try {
            if (retryTimer == null) {
                retryTimer = new Timer("retryTimer", true);
            }
            MyTimerTask myTimerTask = new MyTimerTask(runnable);
            retryTimer.schedule(myTimerTask, delay);
        } catch (Exception e) {

        }
    }

    public void loadProcessingNativeAd(Activity mActivity, String fanID, String admobID) {
        fanAdId = fanID;
        admobAdId = admobID;
        // Replaces the handler with one bound to the calling thread; retries posted before this
        // stay on the old handler.
        mHandler = new Handler();

        if (canShowNativeAd) {
            // Each network loads only if it is neither loading nor already loaded, so calling this
            // again on every screen does not duplicate requests.
            if (!processingFanNativeAdRequest && !mFanNativeAdLoaded) {
                loadFanNativeAd(mActivity.getApplicationContext());
            }
            if (!processingAdmobAdRequest && !mAdmobBigAdLoaded) {
                loadAdMobNativeAd(mActivity.getApplicationContext());
            }
        }

    }

    /**
     * The destroyed ads are dropped and the flags cleared, so the next loadProcessingNativeAd
     * requests new ones.
     */
    public void onDestroy() {
        if (mAdmobBigAd != null) {
            mAdmobBigAd.destroy();
        }

        if (mFanBigNativeAd != null) {
            mFanBigNativeAd.destroy();
        }
        mAdmobBigAd = null;
        mFanBigNativeAd = null;
        mFanAdView = null;
        mAdmobBigAdLoaded = mFanNativeAdLoaded = processingAdmobAdRequest = processingFanNativeAdRequest = false;
    }

    public void onPause() {
        if (mAdmobBigAd != null) mAdmobBigAd.pause();
    }

    public void onResume() {
        if (mAdmobBigAd != null) mAdmobBigAd.resume();
    }

    public void setAdPriority(int adPriority) {
        this.adPriority = adPriority;
    }

    public void setProcessingNativeAd(Activity mActivity, LinearLayout mainLayout) {
        if (admobAdId == null || fanAdId == null) {
            // Both ids come from loadProcessingNativeAd, which must therefore be called before
            // this method.
            throw new NullPointerException("Set facebook and admob ad id before calling this method.");
        }
        if (!canShowNativeAd) return;

        try {
            // The try ignores layouts that have no adProgress view, where findViewById returns
            // null.
            mainLayout.findViewById(R.id.adProgress).setVisibility(View.GONE);
        } catch (Exception e) {
        }

        // The priority is read again on every call, replacing whatever setAdPriority stored.
        adPriority = Utilities.getAdPriority(mActivity);
        if (this.adPriority == AD_PRIORITY_POLICY_ADMOB_FIRST) {
            if (!setAdMobNativeAd(mActivity, mainLayout)) {
                setFanNativeAd(mActivity, mainLayout);
            }
        } else {
            if (!setFanNativeAd(mActivity, mainLayout)) {
                setAdMobNativeAd(mActivity, mainLayout);
            }
        }
    }

    public class MyTimerTask extends TimerTask {

        Runnable runnable;

        MyTimerTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            if (runnable != null) {

            }
        }
    }

}
