// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing Library 1.x, which cannot be had
// here): a product the stand-in store knows, by its sku.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
