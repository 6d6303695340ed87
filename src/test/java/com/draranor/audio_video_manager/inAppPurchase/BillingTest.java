/*
 * Robolectric tests for the purchase logic in CoreManagement. BillingClient.productsOnSale sets
 * what the store offers, and PaidBillingClientShadow.owned and nextPayment set what the user owns
 * and what the next purchase flow returns. started builds a CoreManagement and waits for its first
 * product load, and load runs a further query and returns how it was answered. User.type,
 * MetaData.purchaseStatusUpdated and these lists are static, so setUp resets them all before each
 * test. Ownership ends in both User.type and a SUBSCRIPTION_KEY flag in the default preferences,
 * which the tests read back.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.utilities.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static state survives between tests, so every test starts as a free user with no
        // purchase status update.
        User.type = User.Type.FREE;
        MetaData.purchaseStatusUpdated = false;
        PaidBillingClientShadow.owned.clear();
        // A null nextPayment makes a purchase flow end unpaid, as the second test relies on.
        PaidBillingClientShadow.nextPayment = null;
        BillingClient.productsOnSale.clear();
        // Prices are in micros: 30000000 is $30.00, 3000000 is $3.00, 50000000 is $50.00 and
        // 1000000 is $1.00.
        BillingClient.productsOnSale.add(sku(BillingUtils.yearly_skuId, BillingClient.SkuType.SUBS, 30000000));
        BillingClient.productsOnSale.add(sku(BillingUtils.monthly_skuId, BillingClient.SkuType.SUBS, 3000000));
        BillingClient.productsOnSale.add(sku(BillingUtils.lifetime_skuId, BillingClient.SkuType.INAPP, 50000000));
        BillingClient.productsOnSale.add(sku(BillingUtils.consumable_product_id, BillingClient.SkuType.INAPP, 1000000));
    }

    /**
     * Robolectric applies PaidBillingClientShadow to the billing library's classes only because
     * their package is listed as instrumented.
     */
    @Test
    @Config(shadows = PaidBillingClientShadow.class, instrumentedPackages = "com.android.billingclient")
    public void setupRestoresWhatTheUserOwns() throws Exception {
        // Stored as subscribed, but nothing is owned any more.
        User.type = User.Type.SUBSCRIBED;
        // The preferences say subscribed, but owned is empty, so setup must revoke both the type
        // and the stored flag.
        storeSubscribed(true);
        started();
        assertEquals(User.Type.FREE, User.type);
        assertFalse(storedSubscribed());

        // A rewarded ad-free time that has not run out keeps the ads off, but not the subscription.
        User.type = User.Type.SUBSCRIBED;
        storeSubscribed(true);
        // A reward key one minute in the future means ad-free time is still running.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong(MetaData.REWARD_KEY, System.currentTimeMillis() + 60000).commit();
        started();
        // The reward keeps the type at SUBSCRIBED, yet the stored subscription flag is still
        // cleared.
        assertEquals(User.Type.SUBSCRIBED, User.type);
        assertFalse(storedSubscribed());

        // An owned subscription makes a free user a subscriber.
        User.type = User.Type.FREE;
        // Owning the monthly subscription at setup must upgrade a free user and store the flag.
        PaidBillingClientShadow.owned.add(purchase(BillingUtils.monthly_skuId, "t-monthly"));
        started();
        assertEquals(User.Type.SUBSCRIBED, User.type);
        assertTrue(storedSubscribed());
    }

    @Test
    @Config(shadows = PaidBillingClientShadow.class, instrumentedPackages = "com.android.billingclient")
    public void purchasesDisableAdsOnlyWhenPaidAndNotConsumable() throws Exception {
        CoreManagement core = started();

        // The flow ends unpaid.
        core.initPurchase(BillingUtils.monthly_skuId, BillingClient.SkuType.SUBS);
        ShadowLooper.idleMainLooper();
        assertEquals(User.Type.FREE, User.type);

        // A consumable is consumed at once and removes no ads.
        PaidBillingClientShadow.nextPayment = purchase(BillingUtils.consumable_product_id, "t-consumable");
        core.initPurchase(BillingUtils.consumable_product_id, BillingClient.SkuType.INAPP);
        // Consumption clears owned, and the test waits up to 1 s for it.
        TestMedia.waitFor("the consumption", 1000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return PaidBillingClientShadow.owned.isEmpty();
            }
        });
        assertEquals(User.Type.FREE, User.type);
        assertFalse(storedSubscribed());

        // A lifetime in-app product is not consumable, so it must switch off ads like a
        // subscription.
        PaidBillingClientShadow.nextPayment = purchase(BillingUtils.lifetime_skuId, "t-lifetime");
        core.initPurchase(BillingUtils.lifetime_skuId, BillingClient.SkuType.INAPP);
        TestMedia.waitFor("the purchase", 1000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return User.type == User.Type.SUBSCRIBED;
            }
        });
        assertTrue(storedSubscribed());
        // A completed paid purchase also raises the purchase-status flag.
        assertTrue(MetaData.purchaseStatusUpdated);
    }

    @Test
    public void productsComeFromServerThenCacheThenNothing() throws Exception {
        CoreManagement core = started();
        assertEquals(ProductQueryResponse.FETCHED_FROM_SERVER, CoreManagement.productQueryResponse);
        // Only the listed skus, subscriptions and in-app together, cheapest first.
        assertEquals("[" + BillingUtils.monthly_skuId + ", " + BillingUtils.yearly_skuId + ", "
                + BillingUtils.lifetime_skuId + "]", ids(core.getProductInfoList()));

        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and nothing on sale, the query can only be answered from the
        // stored copy.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BillingClient.productsOnSale.clear();
        assertEquals(ProductQueryResponse.FETCHED_FROM_LOCAL, load(core));
        assertEquals("[" + BillingUtils.monthly_skuId + ", " + BillingUtils.yearly_skuId + ", "
                + BillingUtils.lifetime_skuId + "]", ids(core.getProductInfoList()));
        // Index 1 is the yearly product, with its price text rebuilt from the cache.
        assertEquals("$30.00", core.getProductInfoList().get(1).getPrice());
        assertEquals(BillingClient.SkuType.INAPP, core.getProductInfoList().get(2).getProductType());

        // Wiping the default preferences removes the cached products, so an offline query must
        // report no connection and an empty list.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        assertEquals(ProductQueryResponse.NO_INTERNET_CONNECTION, load(core));
        assertTrue(core.getProductInfoList().isEmpty());
    }

    /** A CoreManagement whose billing has set up and loaded the products once. */
    private CoreManagement started() {
        final CoreManagement core = new CoreManagement(activity);
        TestMedia.waitFor("billing setup", 5000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // The product list stays null until billing setup and the first load have
                // finished.
                return core.getProductInfoList() != null;
            }
        });
        return core;
    }

    private ProductQueryResponse load(CoreManagement core) {
        // The listener may fire off the test thread, so the answer goes through an AtomicReference
        // that the wait polls.
        final AtomicReference<ProductQueryResponse> response = new AtomicReference<>();
        core.loadProducts(new BillingProvider.ProductQueryListener() {
            @Override
            public void onQueryFinished(List<ProductInfo> products, ProductQueryResponse queryResponse) {
                response.set(queryResponse);
            }
        });
        TestMedia.waitFor("the products", 5000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return response.get() != null;
            }
        });
        return response.get();
    }

    private static String ids(List<ProductInfo> products) {
        List<String> ids = new ArrayList<>();
        for (ProductInfo product : products) {
            ids.add(product.getProductId());
        }
        return ids.toString();
    }

    private void storeSubscribed(boolean subscribed) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(MetaData.SUBSCRIPTION_KEY, subscribed).commit();
    }

    private boolean storedSubscribed() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(MetaData.SUBSCRIPTION_KEY, false);
    }

    /**
     * Builds a SkuDetails from JSON text. The price uses Locale.US so the decimal point does not
     * depend on the default locale; for example 30000000 micros gives "$30.00".
     */
    private static SkuDetails sku(String id, String type, long micros) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"$"
                + String.format(java.util.Locale.US, "%.2f", micros / 1e6) + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"USD\",\"title\":\"" + id + "\",\"description\":\"No ads\"}");
    }

    private static Purchase purchase(String id, String token) throws Exception {
        // A minimal purchase with only a product id and a token, paired with a fixed signature
        // string.
        return new Purchase("{\"productId\":\"" + id + "\",\"purchaseToken\":\"" + token + "\"}", "signature");
    }
}
