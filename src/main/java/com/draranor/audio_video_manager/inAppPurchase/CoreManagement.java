/*
 * Links the billing client's callbacks to the app's ad and subscription state. The constructor
 * creates a BillingManager with this object as its listener. When setup finishes, the response
 * code is stored and a product query starts at once. A purchase update with no purchases
 * downgrades the user. Otherwise each purchase goes to handlePurchase, which either marks the user
 * subscribed or holds a consumable by its token until onConsumeFinished reports on it. The
 * response code and the query result are static, so every instance shares them, and queryPurchase
 * does nothing until setup has stored code 0.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreManagement implements BillingManager.BillingResponseListener {
    protected Activity activity;
    /**
     * Stays -1 until onBillingSetupFinished stores the client's code; being static, it keeps the
     * value from an earlier instance's setup.
     */
    protected static int billingResponseCode = -1;
    protected BillingManager billingManager;
    /**
     * Static; starts as NOT_FETCHED and is overwritten by the result of each product query.
     */
    protected static ProductQueryResponse productQueryResponse = ProductQueryResponse.NOT_FETCHED;
    protected List<ProductInfo> productInfoList;
    /**
     * Created on the first consumable purchase; maps a purchase token to its purchase while
     * consumption is pending.
     */
    protected Map<String, Purchase> purchaseMap;

    protected CoreManagement(Activity activity) {
        this.activity = activity;
        // Registering this object as the listener routes setup, purchase and consume callbacks
        // here.
        this.billingManager = new BillingManager(this.activity, this);
    }

    /**
     * Only a FREE user is switched, so repeated purchase callbacks for a SUBSCRIBED user write
     * nothing and leave MetaData.purchaseStatusUpdated unchanged.
     */
    private void disableAd() {
        if (User.type == User.Type.FREE) {
            User.type = User.Type.SUBSCRIBED;
            Utilities.updateSubscriptionStatus(activity, true);
            MetaData.purchaseStatusUpdated = true;
        }
    }

    /**
     * The type falls back to FREE only without a reward from Utilities.hasReward, but the stored
     * subscription flag is set to false in both cases.
     */
    protected void restoreFreeStatus() {

        if (User.type == User.Type.SUBSCRIBED) {
            if (!Utilities.hasReward(activity))
                User.type = User.Type.FREE;
            Utilities.updateSubscriptionStatus(activity, false);
        }

    }

    protected void handlePurchase(Purchase purchase) {
        Log.d("BILLING_HANDLER", "onPurchase: " + purchase.getSku());
        // The lifetime SKU and any unrecognised SKU both disable ads; only the consumable SKU is
        // tracked and consumed.
        if (purchase.getSku().equals(BillingUtils.lifetime_skuId)) {
            disableAd();
        } else if (purchase.getSku().equals(BillingUtils.consumable_product_id)) {
            if (purchaseMap == null) {
                purchaseMap = new HashMap<>();
            }
            // The entry is stored before consumeAsync so that onConsumeFinished can find it by
            // token.
            purchaseMap.put(purchase.getPurchaseToken(), purchase);
            billingManager.consumeAsync(purchase.getPurchaseToken());
        } else {
            disableAd();
        }

    }

    public int getBillingResponseCode() {
        return billingResponseCode;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }

    public void initPurchase(String productId, String productType) {
        Log.d("BILLING_HANDLER", "initPurchase");
        if (billingManager != null) {
            billingManager.initiatePurchase(productId, productType);
        }

    }

    /**
     * Caches the list and response before forwarding them, so getProductInfoList holds the latest
     * result even when queryListener is null, as it is when called from onBillingSetupFinished.
     */
    public void loadProducts(BillingProvider.ProductQueryListener queryListener) {
        new BillingProvider(activity, billingManager, new BillingProvider.ProductQueryListener() {

            @Override
            public void onQueryFinished(List<ProductInfo> productInfoList, ProductQueryResponse productQueryResponse) {
                CoreManagement.this.productInfoList = productInfoList;
                CoreManagement.productQueryResponse = productQueryResponse;
                if (queryListener != null) {
                    queryListener.onQueryFinished(CoreManagement.this.productInfoList, productQueryResponse);
                }
                Log.d("BILLING_HANDLER", "onQueryFinished");
            }
        }).queryProducts();
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        billingResponseCode = responseCode;
        // Products are queried whatever code setup returned.
        loadProducts(null);
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // Tokens not in the map are ignored; a known token's entry is removed whatever the result
        // code.
        if (purchaseMap != null && purchaseMap.containsKey(token)) {
            Purchase purchase = purchaseMap.get(token);
            purchaseMap.remove(token);

            if (purchase.getSku().equals(BillingUtils.consumable_product_id)) {
            }
        }
    }

    @Override
    public void onPurchaseUpdated(List<Purchase> purchases) {
        // A null or empty list counts as no active purchase and leads to restoreFreeStatus.
        if (purchases == null || purchases.size() == 0) {
            restoreFreeStatus();
        } else {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    public void queryPurchase() {

        // response code 0 means billing setup succeeded
        if (billingManager!=null && getBillingResponseCode() == 0){

            // Before setup reports, the code is still -1, so an early call returns without
            // querying and is not retried here.
            billingManager.queryPurchase();
        }
    }
}
