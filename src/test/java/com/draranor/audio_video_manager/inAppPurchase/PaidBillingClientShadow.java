/*
 * Robolectric shadow for BillingClient that adds scripted purchases on top of the client's own
 * behaviour, keeping them in two static fields that every shadowed client shares. A test sets
 * nextPayment before a purchase flow. launchBillingFlow then moves that payment into owned and
 * posts the purchase callback to the main looper. queryPurchases reports the owned purchases, and
 * consumeAsync removes them. Each method calls the real client through Real when the scripted
 * state has nothing to offer: no matching owned purchase, no matching payment, or no matching
 * token.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test-only: lets the billing stand-in, which answers unpaid, own purchases and be paid. Enable with
 * {@code @Config(shadows = PaidBillingClientShadow.class)}; while nothing is owned or paid, the
 * stand-in's own unpaid answers are given.
 */
@Implements(BillingClient.class)
public class PaidBillingClientShadow {
    /** The user's purchases. */
    public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<Purchase>());
    /** The next purchase flow of its sku is paid with it. */
    public static Purchase nextPayment;

    /**
     * The client being shadowed; Real calls run on it, and its private listener field is read from
     * it.
     */
    @RealObject
    private BillingClient realObject;

    @Implementation
    protected Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        // Iterating a synchronizedList needs a manual lock on the list itself; the lock on owned
        // is always taken before the lock on productsOnSale.
        synchronized (owned) {
            for (Purchase purchase : owned) {
                synchronized (BillingClient.productsOnSale) {
                    for (SkuDetails details : BillingClient.productsOnSale) {
                        // A purchase counts only if its sku is one of the products on sale and
                        // that product's type is the requested one, so an owned subscription is
                        // not reported for an in-app query.
                        if (details.getSku().equals(purchase.getSku()) && details.getType().equals(skuType)) {
                            purchases.add(purchase);
                        }
                    }
                }
            }
        }
        // With nothing matching, the real client gives its own answer rather than an empty OK
        // result.
        if (purchases.isEmpty()) {
            return reflector(Real.class, realObject).queryPurchases(skuType);
        }
        // The result is built through reflection, with OK as the response code and the collected
        // purchases as its list.
        return ReflectionHelpers.callConstructor(Purchase.PurchasesResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponse.OK),
                ClassParameter.from(List.class, purchases));
    }

    @Implementation
    protected int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The payment is cleared before the sku check, so it is used up even when the flow asks
        // for another sku and falls through to the real client.
        final Purchase paid = nextPayment;
        nextPayment = null;
        if (paid == null || !paid.getSku().equals(params.getSku())) {
            return reflector(Real.class, realObject).launchBillingFlow(activity, params);
        }
        owned.add(paid);
        // The listener is taken from the real client's private purchasesUpdatedListener field, so
        // it is the one the app registered.
        final PurchasesUpdatedListener listener = ReflectionHelpers.getField(realObject, "purchasesUpdatedListener");
        // Posting to the main looper delivers the callback after this method has returned OK;
        // under Robolectric it runs when the main looper is idled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(paid));
            }
        });
        return BillingClient.BillingResponse.OK;
    }

    @Implementation
    protected void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        boolean consumed = false;
        synchronized (owned) {
            // The list is walked backwards so that removing index i does not skip the next
            // element; every purchase with the token is removed, not just the first.
            for (int i = owned.size() - 1; i >= 0; i--) {
                if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(i);
                    consumed = true;
                }
            }
        }
        // An unknown token is left to the real client, which answers through the same listener.
        if (!consumed) {
            reflector(Real.class, realObject).consumeAsync(purchaseToken, listener);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingClient.BillingResponse.OK, purchaseToken);
            }
        });
    }

    @ForType(BillingClient.class)
    interface Real {
        @Direct
        Purchase.PurchasesResult queryPurchases(String skuType);

        @Direct
        int launchBillingFlow(Activity activity, BillingFlowParams params);

        @Direct
        void consumeAsync(String purchaseToken, ConsumeResponseListener listener);
    }
}
