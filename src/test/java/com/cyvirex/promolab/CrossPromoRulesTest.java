/*
 * Robolectric tests of the cross-promotion rules: which sibling apps ItemList offers, how often
 * KPCrossUtils hands a banner slot to them, and when KpAdActivityMonitor turns ads off after
 * clicks. install fakes installed packages through the shadow PackageManager, and titles reads
 * what ItemList would show, so each test can change the installed set between checks.
 */
package com.cyvirex.promolab;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.draranor.audio_video_manager.adController.KPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoRulesTest {
    private Application app;

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so installed packages and preferences
        // start empty.
        app = RuntimeEnvironment.getApplication();
    }

    /** Only the sibling apps that are not installed are promoted, in ItemList's order. */
    @Test
    public void itemListLeavesOutInstalledSiblings() {
        // Nothing is installed yet, so all three siblings are offered.
        assertEquals(3, titles().size());
        install(ItemList.OCR);
        List<String> titles = titles();
        assertEquals(2, titles.size());
        assertTrue(titles.get(0).startsWith("Translate Language"));
        assertTrue(titles.get(1).startsWith("Background Changer"));
        install(ItemList.TRANSLATOR);
        install(ItemList.BACK_CHANGER);
        // With every sibling installed, nothing is left to promote.
        assertTrue(ItemList.getProducts(app).isEmpty());
    }

    /** Every CROSS_PROMO_FREQ-th banner slot goes to the cross-promotion, while there is an app to promote. */
    @Test
    public void everyTwentiethBannerSlotIsCrossPromotion() {
        List<Integer> crossSlots = new ArrayList<>();
        for (int slot = 1; slot <= 40; slot++) {
            // Each call counts a slot, so the loop calls it exactly once per slot; only the 20th
            // and 40th calls return true.
            if (KPCrossUtils.canShowCrossPromo(app)) crossSlots.add(slot);
        }
        assertEquals("[20, 40]", crossSlots.toString());
        install(ItemList.OCR);
        install(ItemList.TRANSLATOR);
        install(ItemList.BACK_CHANGER);
        // With nothing to promote, even slot 60, which would be a 20th slot, stays false.
        for (int slot = 41; slot <= 60; slot++) assertFalse(KPCrossUtils.canShowCrossPromo(app));
    }

    /** More than three ad clicks within a day disable ads; clicks of an older window don't count. */
    @Test
    public void fourthClickOfADayDisablesAds() {
        KpAdActivityMonitor monitor = KpAdActivityMonitor.getInstance();
        for (int i = 0; i < 3; i++) KPUtils.validateClick(app);
        assertFalse(monitor.isAdDisabledForSuspiciousAct(app));
        // Moves the stored first click back past CLICK_WINDOW by a second, as if the three clicks
        // were older than the window.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("kp_ad_first_click_time", System.currentTimeMillis() - KpAdActivityMonitor.CLICK_WINDOW - 1000).commit();
        // This click opens a new window, so the count starts over and ads stay on.
        KPUtils.validateClick(app);
        assertFalse(monitor.isAdDisabledForSuspiciousAct(app));
        for (int i = 0; i < 3; i++) KPUtils.validateClick(app);
        // The new window now holds four clicks (the one above plus three), and the earlier three
        // no longer count.
        assertTrue(monitor.isAdDisabledForSuspiciousAct(app));
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (KPPromoItem item : ItemList.getProducts(app)) titles.add(item.getTitledialog());
        return titles;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Both package names are set so that the shadow lists the package for lookups by name.
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
