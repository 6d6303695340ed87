/*
 * Holds one product's listing as plain values read through getters. The SkuDetails constructor
 * copies the server's fields. The ten-argument constructor sets every field directly, which lets a
 * caller supply a base price and savings.
 */
package com.draranor.audio_video_manager.inAppPurchase;

import com.android.billingclient.api.SkuDetails;

/**
 * One product on sale, as the billing server sent it or as BillingUtils cached it.
 */
public class ProductInfo {
    private String productId;
    private String productType;
    private String price;
    /**
     * The price in micro-units of the currency, so 1990000 means 1.99. It is boxed, so it can be
     * null when the full constructor is given null.
     */
    private Long priceAmountMicros;
    private String currency;
    private String title;
    private String description;
    /**
     * basePrice and the two savings fields are stored as given and never computed here.
     */
    private String basePrice;
    private String totalSaveInPerc;
    private String totalSaveInCur;

    /**
     * The server sends no base price or savings, so those stay null.
     */
    public ProductInfo(SkuDetails skuDetails) {
        this(skuDetails.getSku(),
                skuDetails.getType(),
                skuDetails.getPrice(),
                skuDetails.getPriceAmountMicros(),
                skuDetails.getPriceCurrencyCode(),
                skuDetails.getTitle(),
                skuDetails.getDescription(),
                null,
                null,
                null);
    }

    public ProductInfo(String productId, String productType, String price, Long priceAmountMicros, String currency,
                       String title, String description, String basePrice, String totalSaveInPerc, String totalSaveInCur) {
        this.productId = productId;
        this.productType = productType;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
        this.title = title;
        this.description = description;
        this.basePrice = basePrice;
        this.totalSaveInPerc = totalSaveInPerc;
        this.totalSaveInCur = totalSaveInCur;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    /**
     * The value can be null, so unboxing it straight into a long can throw NullPointerException.
     */
    public Long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public String getTotalSaveInPerc() {
        return totalSaveInPerc;
    }

    public String getTotalSaveInCur() {
        return totalSaveInCur;
    }
}
