/*
 * Loads the list of purchasable products, from the billing service when a network is present and
 * otherwise from the copy cached in shared preferences, and reports the result through
 * ProductQueryListener. queryProducts starts a new thread. The server path queries subscriptions
 * first and, from that callback, in-app products, with both responses appending into one shared
 * list. Only the second successful response sorts by price, notifies, drops the listener and
 * rewrites the cache, while any non-OK response switches to the cached copy instead.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingProvider {
    private Context context;
    private BillingManager billingManager;
    private ProductQueryListener listener;

    public BillingProvider(Context context, BillingManager billingManager, ProductQueryListener listener) {
        this.context = context;
        this.billingManager = billingManager;
        this.listener = listener;
    }

    private void addItemsToTheList(List<SkuDetails> skuDetails, List<ProductInfo> products) {
        for(SkuDetails sku : skuDetails){
            products.add(new ProductInfo(sku));
        }
    }

    private void getProductsFromLocal(List<ProductInfo> products){
        boolean cached = BillingUtils.hasCachedData(context);
        // With no cache, the list passed in is reported as is: empty when it comes from
        // queryProducts, or holding the subscriptions already fetched when the later in-app query
        // failed.
        List<ProductInfo> cachedProducts = cached ?BillingUtils.getCachedData(context):products;
        listener.onQueryFinished(cachedProducts,
                cached ? ProductQueryResponse.FETCHED_FROM_LOCAL
                        : ProductQueryResponse.NO_INTERNET_CONNECTION);
    }

    /**
     * A non-null runnable marks a step that has a follow-up query; null marks the last step, which
     * finishes the whole query.
     */
    private void makeProductQuery(final List<ProductInfo> products, List<String> skuList, String type, final Runnable runnable){
        billingManager.queryProducts(skuList, type, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if(skuDetailsList != null && skuDetailsList.size() > 0){
                        addItemsToTheList(skuDetailsList, products);
                    }
                    if(runnable != null){
                        runnable.run();
                    }
                    else {
                        BillingUtils.sortProductAccordingToPrice(products);
                        if (listener != null) {
                            listener.onQueryFinished(products,
                                ProductQueryResponse.FETCHED_FROM_SERVER);
                            // Cleared so this path notifies the listener at most once.
                            listener = null;
                        }
                        // Runs after sorting, so the cached indexes follow ascending price.
                        saveProductsToSharedPref(products);
                    }

                } else {
                    getProductsFromLocal(products);
                }
            }
        });
    }

    private void queryProductsFromServer(final List<ProductInfo> products){
        makeProductQuery(products,
                BillingUtils.getSkuList(BillingClient.SkuType.SUBS),
                BillingClient.SkuType.SUBS,
                new Runnable() {
                    @Override
                    public void run() {
                        makeProductQuery(products,
                                BillingUtils.getSkuList(BillingClient.SkuType.INAPP),
                                BillingClient.SkuType.INAPP,
                                null);
                    }
                });
    }

    private void saveProductsToSharedPref(List<ProductInfo> products) {
        // Writes the count first, then each product in list order.
        BillingUtils.updateProductCount(context, products.size());
        int i = 0;
        for(ProductInfo product : products){
            BillingUtils.addProductInfoToSharedPref(context, product, i);
            i++;
        }
    }

    public void queryProducts(){
        // Runs off the calling thread; the cached path reports its result on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ProductInfo> products = new ArrayList<>();
                if(context != null && BillingUtils.isNetworkPresent(context)){
                    queryProductsFromServer(products);
                }
                else {
                    getProductsFromLocal(products);
                }
            }
        }).start();
    }



    public interface ProductQueryListener {
        void onQueryFinished(List<ProductInfo> products, ProductQueryResponse response);
    }
}
