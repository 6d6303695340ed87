/*
 * Drives AudioConverterActivity under Robolectric to check where ads appear and when the rate-us
 * dialog is offered. setUp grants storage permissions, sets the static user type to free, starts
 * Picasso's provider and resets the ABNativeAdController singleton by reflection, so the
 * show_native_ad preference is read fresh. It also makes a two-second mp3 tone. Each test opens
 * the activity through open() and then inspects the ad_holder container, the dialogs recorded by
 * ShadowDialog and the intents recorded by the shadow application. convert() runs one full
 * conversion through the name dialog and waits for the File Saved toast.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 (ads, cross-promotion) and 12 (rate us) on the audio converter, as a free user. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRateUsTest {
    private Application app;
    /**
     * The input file is made in setUp for each test; open() passes its path and name with a fixed
     * 2000 ms duration that matches the tone's length.
     */
    private File tone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // User.type is static, so it outlives a test in the same process; tearDown resets it to
        // null for other test classes.
        User.type = User.Type.FREE;
        // Started on a device by the manifest's provider entry.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The native ad controller reads show_native_ad once, when first made.
        Field instance = ABNativeAdController.class.getDeclaredField("nativeAdController");
        // Nulling the static field makes getInstance build a new controller, which then reads the
        // preference committed on the next line. Without this, an instance from an earlier test
        // would keep its old setting.
        instance.setAccessible(true);
        instance.set(null, null);
        // commit writes synchronously, so the value is stored before the activity opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_native_ad", true).commit();
        tone = TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "Music/tone.mp3"), 2);
    }

    @After
    public void tearDown() {
        User.type = null;
    }

    /** Online: the AdMob banner, the native ad in the processing dialog; offline: the sibling apps. */
    @Test
    public void bannerNativeAdOnDialogAndCrossPromotionOffline() throws Exception {
        // open() has already idled one second, so the banner is in place as the holder's first
        // child.
        AudioConverterActivity a = open().get();
        AdView banner = (AdView) holder(a).getChildAt(0);
        assertEquals("YOUR_ADMOB_BANNER_UNIT_ID", banner.getAdUnitId());

        convert(a);
        // The processing dialog is not necessarily the latest dialog, so every shown dialog is
        // searched; the last one holding the ad holder wins.
        View adHolder = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.processingAdHolder) != null) adHolder = dialog.findViewById(R.id.processingAdHolder);
        }
        assertEquals(View.VISIBLE, adHolder.getVisibility());
        ViewGroup adFrame = adHolder.findViewById(R.id.adFrameLayout);
        assertEquals("YOUR_ADMOB_LARGE_BANNER_UNIT_ID", ((AdView) adFrame.getChildAt(0)).getAdUnitId());

        // With no active network the app sees itself as offline; a new activity is opened so that
        // its setup runs the check again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioConverterActivity offline = open().get();
        RecyclerView list = (RecyclerView) holder(offline).getChildAt(0);
        // The cross-promotion list holds three sibling-app entries.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(0);
        ImageView icon = first.findViewById(R.id.app_icon);
        // Picasso hands its result over after a delay of the (paused) clock.
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals("Translate Language Learn | Translator Voice Text",
                ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        assertEquals("100+ Downloads", ((TextView) first.findViewById(R.id.download)).getText().toString());
        // Clicking the app name opens that app's store page as an ACTION_VIEW market intent with
        // its package id.
        first.findViewById(R.id.app_name).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.draranor.language_translator_voice_text", store.getDataString());
    }

    /** A fourth click on the banner disables ads: on the next resume the cross-promotion replaces it. */
    @Test
    public void tooManyBannerClicksSwapTheBannerForCrossPromotion() {
        ActivityController<AudioConverterActivity> controller = open();
        AudioConverterActivity a = controller.get();
        // Three clicks keep the banner: after a pause and resume it is still an AdView.
        for (int i = 0; i < 3; i++) holder(a).getChildAt(0).performClick();
        controller.pause().resume();
        assertTrue(holder(a).getChildAt(0) instanceof AdView);
        // The fourth click passes the limit. After the next resume and 100 ms of looper time, the
        // holder has exactly one child, the list.
        holder(a).getChildAt(0).performClick();
        controller.pause().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, holder(a).getChildCount());
        assertTrue(holder(a).getChildAt(0) instanceof RecyclerView);
    }

    @Test
    public void subscriberSeesNoAdAndNoCrossPromotion() {
        // Set before open() so the activity sees a subscriber from onCreate on.
        User.type = User.Type.SUBSCRIBED;
        AudioConverterActivity a = open().get();
        // Nothing at all is added to ad_holder, neither banner nor list.
        assertEquals(0, holder(a).getChildCount());
        convert(a);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View adHolder = dialog.findViewById(R.id.processingAdHolder);
            // Dialogs without the holder are skipped; a processing dialog must keep its ad holder
            // GONE.
            if (adHolder != null) assertEquals(View.GONE, adHolder.getVisibility());
        }
    }

    /** FAN first: its view moves to a later dialog before its next ad loads; after onDestroy, new ads are loaded. */
    @Test
    public void nativeAdsMoveToTheNextDialogAndAreReloadedAfterDestroy() {
        // With the Google-first flag false, FAN comes ahead of AdMob; the frame order asserted
        // below depends on this.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("aTrm_ad_priority_google_first", false).commit();
        AudioConverterActivity a = open().get();
        ABNativeAdController ads = ABNativeAdController.getInstance(a);
        // The unit ids are plain strings used only to tell loads apart; idling lets the load
        // callbacks run.
        ads.loadProcessingNativeAd(a, "fan", "admob");
        ShadowLooper.idleMainLooper();
        // Four processing-dialog layouts are inflated, each taking the role of a later dialog; the
        // fourth is filled only after onDestroy and a reload with new ids.
        ViewGroup[] frames = new ViewGroup[4];
        View fan = null;
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                ads.onDestroy();
                ads.loadProcessingNativeAd(a, "fan2", "admob2");
                ShadowLooper.idleMainLooper();
            }
            LinearLayout slot = LayoutInflater.from(a).inflate(R.layout.processing_dialog_layout, null)
                    .findViewById(R.id.processingAdHolder);
            ads.setProcessingNativeAd(a, slot);
            frames[i] = slot.findViewById(R.id.adFrameLayout);
            // The FAN view is kept from the first frame so the third frame can be checked by
            // identity.
            if (i == 0) fan = frames[0].getChildAt(0);
        }
        // FAN, then AdMob, then the same FAN view again, taken from the first dialog
        assertEquals(0, frames[0].getChildCount());
        assertTrue(frames[1].getChildAt(0) instanceof AdView);
        assertSame(fan, frames[2].getChildAt(0));
        // The admob2 id shows that the fourth frame came from the reload after onDestroy, not from
        // the earlier ads.
        assertEquals("admob2", ((AdView) frames[3].getChildAt(0)).getAdUnitId());
    }

    /** Job 12: the third saved file asks for a rating. */
    @Test
    public void thirdSavedFileAsksForARating() {
        AudioConverterActivity a = open().get();
        convert(a);
        convert(a);
        // After two saves no dialog with the rate-us message exists yet.
        assertNull(rateDialog());
        convert(a);
        assertTrue(rateDialog().isShowing());
    }

    /** "Later" waits for the next count; rating opens the store page and stops the dialog for good. */
    @Test
    public void laterWaitsForTheNextCountAndRatingStopsIt() {
        AudioConverterActivity a = open().get();
        // Calling the check directly counts like a saved file, without running slow conversions.
        for (int i = 0; i < 3; i++) a.checkAndShowRateUsDialog();
        // The negative button is the Later choice; idling lets its handler run.
        rateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing the shown dialogs keeps the old rate dialog from being found again.
        ShadowDialog.reset();
        // Two more counts show nothing and the third shows the dialog again, so Later puts it off
        // for a full round of three.
        a.checkAndShowRateUsDialog();
        a.checkAndShowRateUsDialog();
        assertNull(rateDialog());
        a.checkAndShowRateUsDialog();
        rateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The rate button opens the store page for this app's own package and stores the rated
        // status in SharedPref.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(SharedPref.getRateUsStatus(app));
        ShadowDialog.reset();
        // Six more counts, two full rounds, still show nothing.
        for (int i = 0; i < 6; i++) a.checkAndShowRateUsDialog();
        assertNull(rateDialog());
    }

    private ActivityController<AudioConverterActivity> open() {
        Intent intent = new Intent(app, AudioConverterActivity.class)
                .putExtra("path", tone.getAbsolutePath()).putExtra("name", tone.getName()).putExtra("duration", 2000L);
        ActivityController<AudioConverterActivity> controller = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup();
        // One second of looper time lets the work the activity posts during setup run before the
        // test inspects the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    private static ViewGroup holder(AudioConverterActivity a) {
        return a.findViewById(R.id.ad_holder);
    }

    private void convert(AudioConverterActivity a) {
        // Clearing toasts first keeps the wait below from being met by the previous conversion's
        // File Saved.
        ShadowToast.reset();
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Allows up to 30 s of real time for ffmpeg to finish, pumping the main looper meanwhile.
        TestMedia.waitFor("File Saved", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return "File Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private AlertDialog rateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs are matched by message text, since the test holds no reference to the rate
            // dialog; the method returns null when none was shown.
            if (message != null && app.getString(R.string.rate_us_msg).equals(message.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
