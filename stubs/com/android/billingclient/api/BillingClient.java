// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 1.x, which cannot
// be had here; Google Play cannot take money here either). It connects at once, knows every sku it
// is asked about, finds nothing bought, and answers every purchase flow as not paid
// (USER_CANCELED, no purchases). Only a test may make it report a purchase, through
// testPurchase(). Answers come on the main looper, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class BillingClient {
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Connected clients, so that testPurchase() can tell their listeners. */
    private static final Set<BillingClient> connected =
            Collections.newSetFromMap(new WeakHashMap<BillingClient, Boolean>());
    private static String purchasedSku;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * FOR TESTS ONLY; the app never calls it. From now on queryPurchases() reports sku (an INAPP
     * product) as bought, and every connected client's PurchasesUpdatedListener is told
     * (OK, [that purchase]), as after a real purchase. null makes it report nothing bought again.
     */
    public static void testPurchase(String sku) {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            purchasedSku = sku;
            clients = new ArrayList<>(connected);
        }
        if (sku == null) return;
        for (BillingClient client : clients) {
            if (client.listener != null) {
                post(() -> client.listener.onPurchasesUpdated(BillingResponse.OK, purchases(sku)));
            }
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = true;
            connected.add(this);
        }
        post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            connected.remove(this);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            if (!ready) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
            List<Purchase> list = purchasedSku != null && SkuType.INAPP.equals(skuType)
                    ? purchases(purchasedSku) : new ArrayList<Purchase>();
            return new Purchase.PurchasesResult(BillingResponse.OK, list);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        boolean isReady;
        synchronized (BillingClient.class) {
            isReady = ready;
        }
        if (!isReady) {
            post(() -> responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku));
        post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    /** Never takes money: the flow ends as USER_CANCELED (ITEM_ALREADY_OWNED for a test purchase). */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code;
        synchronized (BillingClient.class) {
            if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
            if (params.skuDetails == null) return BillingResponse.DEVELOPER_ERROR;
            code = params.skuDetails.getSku().equals(purchasedSku)
                    ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.USER_CANCELED;
        }
        if (listener != null) post(() -> listener.onPurchasesUpdated(code, null));
        return BillingResponse.OK;
    }

    private static List<Purchase> purchases(String sku) {
        List<Purchase> list = new ArrayList<>();
        list.add(new Purchase(sku));
        return list;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
