/*
 * Keeps one process-wide interstitial controller behind a lazily created singleton. Creating the
 * instance builds the controller from the AdMob and Audience Network unit ids and the ad priority
 * read through KPAdIDRetriever, and starts the first load at once. showFullScreenAd then asks that
 * controller to show whatever has finished loading.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;

/**
 * The app's one interstitial: the first getInstance starts loading it, showFullScreenAd shows it
 * when it has loaded.
 */
public class FullScreenAd {

    private static FullScreenAd fullScreenAd;
    private KPInterstitialController mInterstitialController;

    /**
     * Only the application context goes to the controller, so the controller does not hold the
     * activity that first asked for the ad.
     */
    private FullScreenAd(Activity activity) {
        Context context = activity.getApplicationContext();
        KPAdIDRetriever idRetriever = KPAdIDRetriever.getInstance();
        mInterstitialController = new KPInterstitialController(context,
                idRetriever.getId(context, KPAdConstant.ADMOB_INTERSTITIAL_ID),
                idRetriever.getId(context, KPAdConstant.FAN_INTERSTITIAL_ID),
                idRetriever.getAdPriority(context));
        mInterstitialController.loadAd();
    }

    /**
     * The activity is used only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static FullScreenAd getInstance(Activity activity) {
        if (fullScreenAd == null) {
            fullScreenAd = new FullScreenAd(activity);
        }
        return fullScreenAd;
    }

    /**
     * Nothing is shown while the activity is finishing. The controller's show does nothing when no
     * ad has loaded.
     */
    public void showFullScreenAd(Activity activity) {
        if (!activity.isFinishing()) {
            mInterstitialController.show();
        }
    }
}
