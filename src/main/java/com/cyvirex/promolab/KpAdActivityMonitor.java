/*
 * Keeps the ad click count, the start of the current click window and the end time of an ad block
 * in the default shared preferences, so they survive restarts and the instance itself holds no
 * state. onAdClicked updates all three values and commits them together.
 * isAdDisabledForSuspiciousAct only reads the stored end time.
 */
package com.cyvirex.promolab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Watches ad clicks for suspicious activity. More than MAX_AD_CLICK clicks within CLICK_WINDOW
 * (counted from the first click of the window) disable ads for AD_DISABLE_TIME.
 */
public class KpAdActivityMonitor {

    public static final int MAX_AD_CLICK = 3;
    public static final long CLICK_WINDOW = TimeUnit.HOURS.toMillis(24);
    public static final long AD_DISABLE_TIME = TimeUnit.HOURS.toMillis(24);

    private static final String CLICK_COUNT_KEY = "kp_ad_click_count";
    private static final String FIRST_CLICK_TIME_KEY = "kp_ad_first_click_time";
    private static final String AD_DISABLED_UNTIL_KEY = "kp_ad_disabled_until";

    private static KpAdActivityMonitor kpAdActivityMonitor;

    private KpAdActivityMonitor() {

    }

    public static KpAdActivityMonitor getInstance() {
        if (kpAdActivityMonitor == null) {
            kpAdActivityMonitor = new KpAdActivityMonitor();
        }
        return kpAdActivityMonitor;
    }

    public void onAdClicked(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        // Both defaults are 0, so the very first click sees now - 0 > CLICK_WINDOW and opens a
        // fresh window.
        long firstClickTime = pref.getLong(FIRST_CLICK_TIME_KEY, 0);
        int clickCount = pref.getInt(CLICK_COUNT_KEY, 0);
        // A click after the window has passed starts a new window.
        if (now - firstClickTime > CLICK_WINDOW) {
            firstClickTime = now;
            clickCount = 0;
        }
        clickCount++;
        SharedPreferences.Editor editor = pref.edit()
                .putLong(FIRST_CLICK_TIME_KEY, firstClickTime)
                .putInt(CLICK_COUNT_KEY, clickCount);
        // Example: with MAX_AD_CLICK 3, the fourth click within one window sets the block to now
        // plus 24 hours, and each later click in that window moves the end forward again.
        if (clickCount > MAX_AD_CLICK) {
            editor.putLong(AD_DISABLED_UNTIL_KEY, now + AD_DISABLE_TIME);
        }
        // commit writes synchronously, so a check made right after a click already sees the new
        // values.
        editor.commit();
    }

    public boolean isAdDisabledForSuspiciousAct(Context context) {
        long disabledUntil = PreferenceManager.getDefaultSharedPreferences(context).getLong(AD_DISABLED_UNTIL_KEY, 0);
        // With no stored end time the default 0 is always in the past, so ads count as enabled.
        return System.currentTimeMillis() < disabledUntil;
    }
}
