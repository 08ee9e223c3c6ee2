// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing Library 1.x, which
// cannot be had here): told the outcome of a purchase flow, or of BillingClient.testPurchase().
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
