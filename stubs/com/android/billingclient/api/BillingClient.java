// Stand-in for Google Play Billing Library 1.x's BillingClient (com.android.billingclient:billing),
// not the real library: there is no Play Store here. It connects at once and serves the products
// held in productsOnSale (empty unless a test adds some), but nothing is ever paid: it owns no
// purchases, ends every purchase flow unpaid, as a cancelled one ends, and owns nothing to consume.
// Only a test may make it report a purchase, by a shadow of its own among the tests. Callbacks are
// posted to the main looper, as the library's are.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The store's products; only tests add to it. */
    public static final List<SkuDetails> productsOnSale = Collections.synchronizedList(new ArrayList<SkuDetails>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, Collections.<Purchase>emptyList());
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<>();
                synchronized (productsOnSale) {
                    for (SkuDetails details : productsOnSale) {
                        if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                            found.add(details);
                        }
                    }
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
