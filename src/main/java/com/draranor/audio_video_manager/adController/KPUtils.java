/*
 * Two static helpers for the ad code: a connectivity check, and the click report that every ad
 * listener sends.
 */
package com.draranor.audio_video_manager.adController;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvirex.promolab.KpAdActivityMonitor;

public class KPUtils {

    public static boolean isNetworkPresent(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as offline, as does a
        // network that exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Every ad click is reported here; KpAdActivityMonitor disables ads after too many.
     */
    public static void validateClick(Context context) {
        KpAdActivityMonitor.getInstance().onAdClicked(context);
    }
}
