/*
 * Holds the shared-preference layout used to cache product details, the product id lists for each
 * billing type, a network check and a price sort. Each cached product is stored as ten entries
 * whose keys are a prefix from the constants below plus a 1-based index, and NUMBER_OF_PRODUCTS
 * holds how many products there are. addProductInfoToSharedPref writes one product and
 * getCachedData reads them all back sorted. Every read and write goes to the default shared
 * preferences of the given context.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingUtils {
    /* Store Keys */
    public static final String NUMBER_OF_PRODUCTS        = "NUMBER_OF_PRODUCTS";
    /**
     * Each prefix below is completed by appending the product's 1-based index.
     */
    public static final String PRODUCT_ID_KEY_FOR_      = "productIdKey_";
    public static final String PRODUCT_TYPE_FOR_         = "productType_";
    public static final String PRICE_FOR_                = "price_";
    public static final String PRICE_AMOUNT_MICRO_FOR_ = "priceAmountMicros_";
    public static final String CURRENCY_FOR_             = "currency_";
    public static final String TITLE_FOR_                = "title_";
    public static final String DESCRIPTION_FOR_          = "description_";
    public static final String BASE_PRICE_FOR_           = "basePrice_";
    public static final String TOTAL_SAVE_IN_PERC_FOR_ = "totalSaveInPerc_";
    public static final String TOTAL_SAVE_IN_CUR_FOR_   = "totalSaveInCur_";


    /**
     * Returned by getBase64Key and assigned in the static block below.
     */
    public static String BASE_64_ENCODED_PUBLIC_KEY;

    /**
     * Product ids queried per billing type: getSubProductList returns the three subscription ids
     * and getInAppProductList the lifetime one.
     */
    public static String yearly_skuId = "com.draranor.audio_trimmer_ad_remover_for_one_year";
    public static String six_months_skuId = "com.draranor.audio_trimmer_ad_remover_for_six_months";
    public static String monthly_skuId = "com.draranor.audio_trimmer_ad_remover";
    public static String lifetime_skuId = "com.draranor.audio_trimmer_ad_remover_for_lifetime";
    public static String consumable_product_id = "consumable_id";

    static {
        BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    }


    public static void addProductInfoToSharedPref(Context context, ProductInfo product, int i) {
        // Keys use i + 1, so the product at list index 0 is stored under "productIdKey_1",
        // "price_1" and so on, matching getCachedData. Each value goes through its own apply call.
        int j = i + 1;
        String productIdKey = PRODUCT_ID_KEY_FOR_ + j;
        String productTypeKey = PRODUCT_TYPE_FOR_ + j;
        String priceKey = PRICE_FOR_ + j;
        String priceAmountMicroKey = PRICE_AMOUNT_MICRO_FOR_ + j;
        String currencyKey = CURRENCY_FOR_ + j;
        String titleKey = TITLE_FOR_ + j;
        String descriptionKey = DESCRIPTION_FOR_ + j;
        String basePriceKey = BASE_PRICE_FOR_ + j;
        String totalSaveInPercKey = TOTAL_SAVE_IN_PERC_FOR_ + j;
        String totalSaveInCurKey = TOTAL_SAVE_IN_CUR_FOR_ + j;

        writeStrToPref(context, productIdKey, product.getProductId());
        writeStrToPref(context, productTypeKey, product.getProductType());
        writeStrToPref(context, priceKey, product.getPrice());
        writeLngToPref(context, priceAmountMicroKey, product.getPriceAmountMicros());
        writeStrToPref(context, currencyKey, product.getCurrency());
        writeStrToPref(context, titleKey, product.getTitle());
        writeStrToPref(context, descriptionKey, product.getDescription());
        writeStrToPref(context, basePriceKey, product.getBasePrice());
        writeStrToPref(context, totalSaveInPercKey, product.getTotalSaveInPerc());
        writeStrToPref(context, totalSaveInCurKey, product.getTotalSaveInCur());
    }

    public static String getBase64Key() {
        return BASE_64_ENCODED_PUBLIC_KEY;
    }

    public static boolean getBlnFromPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(key, false);
    }

    public static List<ProductInfo> getCachedData(Context context) {
        List<ProductInfo> productList = new ArrayList<>();
        // Reads NUMBER_OF_PRODUCTS products, rebuilding each from its ten entries under the same
        // 1-based keys; a count of -1 or 0 yields an empty list. Missing string entries come back
        // null and missing micros come back -1.
        int productCount = getIntFromPref(context, NUMBER_OF_PRODUCTS);
        for (int i = 0; i < productCount; i++) {
            int j = i + 1;
            String productIdKey = PRODUCT_ID_KEY_FOR_ + j;
            String productTypeKey = PRODUCT_TYPE_FOR_ + j;
            String priceKey = PRICE_FOR_ + j;
            String priceAmountMicroKey = PRICE_AMOUNT_MICRO_FOR_ + j;
            String currencyKey = CURRENCY_FOR_ + j;
            String titleKey = TITLE_FOR_ + j;
            String descriptionKey = DESCRIPTION_FOR_ + j;
            String basePriceKey = BASE_PRICE_FOR_ + j;
            String totalSaveInPercKey = TOTAL_SAVE_IN_PERC_FOR_ + j;
            String totalSaveInCurKey = TOTAL_SAVE_IN_CUR_FOR_ + j;

            ProductInfo product = new ProductInfo(getStrFromPref(context, productIdKey),
                    getStrFromPref(context, productTypeKey),
                    getStrFromPref(context, priceKey),
                    getLngFromPref(context, priceAmountMicroKey),
                    getStrFromPref(context, currencyKey),
                    getStrFromPref(context, titleKey),
                    getStrFromPref(context, descriptionKey),
                    getStrFromPref(context, basePriceKey),
                    getStrFromPref(context, totalSaveInPercKey),
                    getStrFromPref(context, totalSaveInCurKey));
            productList.add(product);
        }
        // Returned in ascending price order, whatever order the entries were stored in.
        BillingUtils.sortProductAccordingToPrice(productList);
        return productList;
    }

    private static List<String> getInAppProductList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(lifetime_skuId);
        return skuList;
    }

    private static int getIntFromPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when the key is absent, so a stored count of 0 can be told apart from no
        // cache at all.
        return sharedPreferences.getInt(key, -1);
    }

    private static Long getLngFromPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when the key is absent.
        return sharedPreferences.getLong(key, -1);
    }

    public static List<String> getSkuList(String skuType) {
        // Any type other than INAPP, including SUBS, gets the subscription list.
        if (skuType.equals(BillingClient.SkuType.INAPP)) {
            return getInAppProductList();
        }
        return getSubProductList();
    }

    private static String getStrFromPref(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(key, null);
    }

    private static List<String> getSubProductList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(monthly_skuId);
        skuList.add(six_months_skuId);
        skuList.add(yearly_skuId);
        return skuList;
    }

    public static boolean hasCachedData(Context context) {
        int productCount = getIntFromPref(context, NUMBER_OF_PRODUCTS);
        // Also true for a stored count of 0, so an empty product list counts as cached.
        return productCount >= 0;
    }

    /**
     * Reports true when the active network is connected or connecting; failing that, when Wi-Fi is
     * enabled and the Wi-Fi network's state is CONNECTED. Any exception is logged and the method
     * returns false, since the flag is still false whenever an exception can occur.
     */
    public static boolean isNetworkPresent(Context context) {
        boolean connected = false;
        try {
            NetworkInfo netInfo;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                netInfo = connectivityManager.getActiveNetworkInfo();
                connected = netInfo != null && netInfo.isConnectedOrConnecting();
            }
            if (!connected) {
                // Fall back to checking the Wi-Fi connection directly
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // Asks for the Wi-Fi network's own state, independent of which network is active.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State wifiState = networkInfo.getState();
                connected = wifiManager.isWifiEnabled() && wifiState.toString().equalsIgnoreCase("CONNECTED");
            }
        } catch (Exception exception) {
            Log.e("Network Avail Error", exception.getMessage());
        }
        return connected;
    }

    /**
     * Exchange sort in place, ascending by priceAmountMicros: after pass i, position i holds the
     * cheapest of the remaining items, so prices of 3, 1 and 2 million micros become 1, 2, 3. A
     * null list is left alone.
     */
    public static void sortProductAccordingToPrice(List<ProductInfo> samplePriceList) {
        if (samplePriceList != null) {
            for (int i = 0; i < samplePriceList.size(); i++) {
                for (int j = i + 1; j < samplePriceList.size(); j++) {
                    if (samplePriceList.get(i).getPriceAmountMicros() > samplePriceList.get(j).getPriceAmountMicros()) {
                        Collections.swap(samplePriceList, i, j);
                    }
                }
            }
        }
    }

    public static void updateProductCount(Context context, int countOfTotalProducts) {
        // getCachedData reads exactly this many indexes, so this count and the stored per-product
        // entries have to agree.
        writeIntToPref(context, NUMBER_OF_PRODUCTS, countOfTotalProducts);
    }

    public static void writeBlnToPref(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static void writeIntToPref(Context context, String key, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static void writeLngToPref(Context context, String key, Long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(key, value).apply();
    }

    /**
     * Each write is its own edit applied asynchronously through apply.
     */
    public static void writeStrToPref(Context context, String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString(key, value).apply();
    }
}
