// Stand-in for Google Play Billing Library 1.x's BillingClient (com.android.billingclient:billing),
// not the real library: there is no Play Store here. It connects at once, serves the products and
// the owned purchases held in its lists, which are empty (nothing on sale, nothing owned), and ends
// every purchase flow unpaid, as a cancelled one ends. Only test code may fill the lists or set
// nextPayment to have a flow paid. Callbacks are posted to the main looper, as the library's are.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
    /** The user's purchases; only tests add to it directly. */
    public static final List<Purchase> ownedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());
    /** Set only by tests: the next purchase flow of its sku is paid with it. */
    public static Purchase nextPayment;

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
        List<Purchase> purchases = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (skuType.equals(typeOf(purchase.getSku()))) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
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
        final Purchase paid = nextPayment != null && nextPayment.getSku().equals(params.getSku()) ? nextPayment : null;
        nextPayment = null;
        if (paid != null) {
            ownedPurchases.add(paid);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paid != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(paid));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        boolean owned = false;
        synchronized (ownedPurchases) {
            Iterator<Purchase> iterator = ownedPurchases.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPurchaseToken().equals(purchaseToken)) {
                    iterator.remove();
                    owned = true;
                }
            }
        }
        final int responseCode = owned ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }

    private static String typeOf(String sku) {
        synchronized (productsOnSale) {
            for (SkuDetails details : productsOnSale) {
                if (details.getSku().equals(sku)) {
                    return details.getType();
                }
            }
        }
        return null;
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
