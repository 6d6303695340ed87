/*
 * Owns one BillingClient for the activity and routes every request through executeServiceRequest.
 * That method runs the request at once while isServiceConnected is true, and otherwise reconnects
 * first; the connection callbacks keep the flag current. Purchases reach
 * BillingResponseListener.onPurchaseUpdated by two paths: onPurchasesUpdated after a billing flow,
 * and queryPurchase, which runs after the first successful setup. Product details bypass that
 * listener and go to the caller's own SkuDetailsResponseListener.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the billing client. It connects when created, reports the setup result and then the
 * purchases the user owns, so a purchase is restored on every start. Requests made while
 * disconnected connect first.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private Activity activity;
    private BillingClient billingClient;
    private BillingResponseListener listener;
    /**
     * True only between a successful setup and a disconnect. executeServiceRequest reads it to
     * decide whether to reconnect.
     */
    private boolean isServiceConnected = false;

    public BillingManager(Activity activity, BillingResponseListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The manager itself is the purchases listener, so billing flow outcomes come back to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The listener hears every setup result, failures included, before the purchase
                // query starts.
                isServiceConnected = responseCode == BillingClient.BillingResponse.OK;
                BillingManager.this.listener.onBillingSetupFinished(responseCode);
                if (isServiceConnected) {
                    queryPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next request reconnect before it runs.
                isServiceConnected = false;
            }
        });
    }

    /**
     * If the reconnect's setup does not return OK, the request is dropped and the caller gets no
     * callback at all.
     */
    private void executeServiceRequest(final Runnable request) {
        if (isServiceConnected) {
            request.run();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        isServiceConnected = true;
                        request.run();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    isServiceConnected = false;
                }
            });
        }
    }

    /**
     * The listener gets the outcome, success or failure, together with the token the billing
     * client returns.
     */
    public void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        listener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    /**
     * Nothing is returned here; the result of the purchase arrives later through
     * onPurchasesUpdated.
     */
    public void initiatePurchase(final String skuId, final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(skuId)
                        .setType(skuType)
                        .build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            listener.onPurchaseUpdated(purchases);
        } else {
            // Cancelled or failed: the user keeps what was owned.
            Log.d("BILLING_HANDLER", "onPurchasesUpdated: " + responseCode);
        }
    }

    /**
     * Reports in-app products and subscriptions together. A failed query reports nothing, so an
     * error never takes a purchase away.
     */
    public void queryPurchase() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // queryPurchases is synchronous, so both results are ready when the checks below
                // run.
                Purchase.PurchasesResult inApp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Purchase.PurchasesResult subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                // Both queries must succeed; if one fails, the other's result is dropped as well.
                if (inApp.getResponseCode() == BillingClient.BillingResponse.OK
                        && subs.getResponseCode() == BillingClient.BillingResponse.OK) {
                    // In-app purchases come first in the merged list, followed by subscriptions.
                    List<Purchase> purchases = new ArrayList<>(inApp.getPurchasesList());
                    purchases.addAll(subs.getPurchasesList());
                    listener.onPurchaseUpdated(purchases);
                }
            }
        });
    }

    /**
     * The results go to responseListener, not to the BillingResponseListener.
     */
    public void queryProducts(final List<String> skuList, final String skuType, final SkuDetailsResponseListener responseListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(skuType)
                        .build();
                billingClient.querySkuDetailsAsync(params, responseListener);
            }
        });
    }

    /**
     * onPurchaseUpdated receives purchases from completed billing flows and also from
     * queryPurchase, so it can be handed purchases it has already seen.
     */
    public interface BillingResponseListener {
        void onBillingSetupFinished(int responseCode);

        void onConsumeFinished(String token, int result);

        void onPurchaseUpdated(List<Purchase> purchases);
    }
}
