// Stand-in for the Play Billing Library's BillingClientStateListener, not the real library.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
