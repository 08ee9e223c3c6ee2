// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing Library 1.x, which
// cannot be had here): told when the stand-in BillingClient has connected.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
