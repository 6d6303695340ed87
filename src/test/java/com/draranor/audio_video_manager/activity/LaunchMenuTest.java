/*
 * Robolectric tests of the launch path and the menu. In the first test, the splash starts the menu
 * after one second, and each tool button starts the picker with its ProcessorType, which is also
 * saved as the recent tool. The remove-ads button lists products and runs a purchase through
 * PaidBillingClientShadow. The second test starts the splash with a "dl" extra and checks which
 * link, if any, it opens in place of the menu. reset() clears the static user type and billing
 * lists, which would otherwise carry over between tests in the same JVM.
 */
package com.draranor.audio_video_manager.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.draranor.audio_video_manager.FolderListWithSearch.MRFilePickerActivity;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.inAppPurchase.BillingUtils;
import com.draranor.audio_video_manager.inAppPurchase.PaidBillingClientShadow;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        User.type = null;
        BillingClient.productsOnSale.clear();
        PaidBillingClientShadow.owned.clear();
        // With no payment queued, a purchase that is started leaves the user FREE.
        PaidBillingClientShadow.nextPayment = null;
    }

    /** Jobs 1 and 2: the splash gives way to the menu, whose entries open the tools' picker. */
    @Test
    @Config(shadows = PaidBillingClientShadow.class, instrumentedPackages = "com.android.billingclient")
    public void launchShowsTheMenuWhoseEntriesOpenEachTool() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Nothing starts at once; moving the main looper clock ahead by one second runs the
        // delayed hand-off to the menu.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AudioTrimmerOptionSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        AudioTrimmerOptionSelectorActivity menu =
                Robolectric.buildActivity(AudioTrimmerOptionSelectorActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Nothing is owned at this point, so the menu settles the user as FREE.
        assertEquals(User.Type.FREE, User.type);

        // The two arrays are read in parallel, so button i must open the picker for tools[i].
        int[] buttons = {R.id.audio_cutter_btn, R.id.audio_converter_btn, R.id.audio_merger_btn,
                R.id.video_to_audio_btn, R.id.video_converter_btn, R.id.video_cutter_btn};
        ProcessorType[] tools = {ProcessorType.AUDIO_CUTTER, ProcessorType.AUDIO_CONVERTER, ProcessorType.AUDIO_MERGER,
                ProcessorType.VIDEO_TO_AUDIO, ProcessorType.VIDEO_CONVERTER, ProcessorType.VIDEO_CUTTER};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent picker = shadowOf(menu).getNextStartedActivity();
            assertEquals(MRFilePickerActivity.class.getName(), picker.getComponent().getClassName());
            assertEquals(tools[i], picker.getSerializableExtra("REQUESTED_FOR"));
            assertEquals(tools[i], SharedPref.getRecentProcessorType(app));
        }
        menu.findViewById(R.id.outputs_btn).performClick();
        assertEquals(OutputsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The billing stand-in sells nothing, and nothing is cached.
        menu.findViewById(R.id.remove_ads_btn).performClick();
        // The product list arrives asynchronously, so the test polls for up to 5000 ms until a
        // toast appears.
        TestMedia.waitFor("the empty product list", 5000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("No products available", ShadowToast.getTextOfLatestToast());

        // With a product on sale, picking it starts a purchase, which stays unpaid unless a test pays.
        BillingClient.productsOnSale.add(new SkuDetails("{\"productId\":\"" + BillingUtils.lifetime_skuId
                + "\",\"type\":\"inapp\",\"price\":\"$5.00\",\"price_amount_micros\":5000000,\"title\":\"No ads\"}"));
        // The product is on sale but no payment is queued, so the first pick leaves the user FREE.
        assertEquals(User.Type.FREE, buyFromRemoveAds(menu));
        // A purchase of the lifetime product is queued, so the next pick completes. The user
        // becomes SUBSCRIBED, and the subscription flag is stored in the default preferences.
        PaidBillingClientShadow.nextPayment = new Purchase("{\"productId\":\"" + BillingUtils.lifetime_skuId
                + "\",\"purchaseToken\":\"t1\"}", "signature");
        assertEquals(User.Type.SUBSCRIBED, buyFromRemoveAds(menu));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MetaData.SUBSCRIPTION_KEY, false));
    }

    private User.Type buyFromRemoveAds(AudioTrimmerOptionSelectorActivity menu) {
        // The current latest dialog is remembered, so the wait ends only once the product list
        // opens as a new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.remove_ads_btn).performClick();
        TestMedia.waitFor("the product list", 5000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != shown;
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row text joins the title and price from the product JSON with " - ".
        assertEquals("No ads - $5.00", dialog.getListView().getAdapter().getItem(0));
        // Picking the first row starts the purchase, and idling runs its result before the user
        // type is read.
        shadowOf(dialog.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        return User.type;
    }

    @Test
    public void pushedLinksOpenInsteadOfTheMenu() {
        // A web link is opened unchanged, and a bare package name that is not installed becomes a
        // store details link for that package.
        assertEquals("https://example.org/page", openedFor("https://example.org/page"));
        assertEquals("market://details?id=com.example.other", openedFor("com.example.other"));

        // Once the other package is installed, neither its bare name nor a store link to it opens
        // anything.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertNull(openedFor("com.example.other"));
        assertNull(openedFor("market://details?id=com.example.other&referrer=push"));
        // A link to this app itself is opened although it is installed.
        assertEquals("market://details?id=" + app.getPackageName(), openedFor(app.getPackageName()));
    }

    /** The link a splash started with extra dl opens, or null; the splash never opens the menu. */
    private String openedFor(String link) {
        // The intent has no action, only the "dl" extra.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent().putExtra("dl", link)).setup().get();
        // The splash finishes right away when it has a link.
        assertTrue(welcome.isFinishing());
        // Two seconds is past the one-second hand-off, so a menu start would have been recorded by
        // now.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent opened = shadowOf(welcome).getNextStartedActivity();
        if (opened == null) {
            return null;
        }
        // Only one VIEW intent may be started, and its data is the link that opened.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        return opened.getDataString();
    }
}
