// Stand-in for the Play Billing Library's Purchase, not the real library: read from the store's
// purchase JSON as the library reads it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            this.responseCode = responseCode;
            this.purchaseList = purchaseList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
