// Stand-in for Google Play Billing (not served here). It plays the store on this device: a
// catalogue of products, the purchases owned and the connection. Answers come on the main looper,
// as the real service's do. It answers unpaid: a purchase flow is cancelled unless a test's own
// call has set, with setNextPurchase, the purchase that the next flow delivers. The static
// "store console" part at the end is for the example and tests; the app never calls it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    // Owned purchases by token, until they are consumed.
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase nextPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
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

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            Log.i("BillingClient", "connected");
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        Log.i("BillingClient", "connection ended");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.skuDetails.getSku();
        final int code;
        final List<Purchase> delivered;
        if (findOwned(sku) != null) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
            delivered = null;
        } else if (nextPurchase != null) {
            addOwnedPurchase(nextPurchase);
            code = BillingResponseCode.OK;
            delivered = new ArrayList<>();
            delivered.add(nextPurchase);
            nextPurchase = null;
        } else {
            code = BillingResponseCode.USER_CANCELED;
            delivered = null;
        }
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), delivered));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final int code = owned.remove(params.purchaseToken) != null
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener acknowledgeListener) {
        final int code = owned.containsKey(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        return new BillingResult(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    private static Purchase findOwned(String sku) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    // Store console: the store's side, for the example and tests.

    public static void addProduct(String sku, String title, String price, long priceAmountMicros) {
        catalogue.put(sku, new SkuDetails(sku, title, price, priceAmountMicros));
    }

    /** Makes the purchase owned, as one bought earlier on this account. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getPurchaseToken(), purchase);
    }

    /** Sets the purchase that the next purchase flow delivers; only a test's own call sets it. */
    public static void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned.values());
    }

    public static void resetStore() {
        catalogue.clear();
        owned.clear();
        nextPurchase = null;
    }
}
