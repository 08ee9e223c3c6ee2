// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play Billing Library 1.x, which
// cannot be had here): receives the answer of BillingClient.querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
