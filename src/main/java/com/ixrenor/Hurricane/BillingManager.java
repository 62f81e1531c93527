/*
 * Runs in-app purchases through the Play Billing client and reports results back through a
 * BillingCallbackUnity. The constructor connects and loads already-owned purchases; queryINAPP
 * fetches product details, showProducts lists them in a dialog, and a tap starts the purchase
 * flow. Every purchase update passes through onPurchasesUpdated, where handlePurchase keeps only
 * purchased, signature-verified entries in mPurchases, and UpdateListener then consumes or
 * acknowledges each one depending on its product id. Billing requests go through
 * executeServiceRequest, which runs them at once while mIsServiceConnected is true and otherwise
 * reconnects first; destroy ends the connection and clears the client.
 */
package com.ixrenor.Hurricane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    public final static int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private BillingClient mBillingClient;

    /**
     * Base64 X.509 RSA public key read by verifyValidSignature; it is static, so each new
     * BillingManager's constructor replaces it for all instances.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "";
    /**
     * Receives only successful consume and acknowledge results, keyed by SKU.
     */
    private final BillingCallbackUnity mBillingCallbackUnity;

    /**
     * Set by startServiceConnection's listener: true after an OK setup, false on disconnect; it
     * decides whether a request runs at once or after reconnecting.
     */
    private boolean mIsServiceConnected;

    final private Activity mActivity;

    /**
     * Verified purchases gathered by handlePurchase; cleared before each owned-purchase query and
     * on each tap in the product dialog, but not between purchase updates.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    private Set<String> mTokensToBeConsumed;

    /**
     * Products in the exact order shown in the dialog, so a tapped row index maps straight to its
     * SkuDetails.
     */
    private List<SkuDetails> productList;

    /**
     * Always the inner UpdateListener, which holds the consume-or-acknowledge step and its result
     * handling.
     */
    private final BillingUpdatesListener mBillingUpdatesListener;

    private class SkuComparator implements Comparator<SkuDetails>
    {
        @Override
        public int compare(SkuDetails a, SkuDetails b)
        {
            // Orders by price in micro-units, cheapest first; Long.compare avoids the overflow
            // that subtracting two long prices and narrowing to int could give.
            return Long.compare(a.getPriceAmountMicros(), b.getPriceAmountMicros());
        }
    }

    public BillingManager(Activity activity, final String publicKey, final BillingCallbackUnity bcu) {
        BASE_64_ENCODED_PUBLIC_KEY = publicKey;
        mActivity = activity;
        // Pending purchases are allowed, and handlePurchase skips them until they reach PURCHASED;
        // this object is the purchase listener, so every flow's result arrives in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingCallbackUnity = bcu;
        mBillingUpdatesListener = new UpdateListener();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Once connected, load the purchases the user already owns.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Owned purchases take the same path as new ones: verified in handlePurchase, then
                // consumed or acknowledged by UpdateListener.
                onQueryPurchasesFinished(purchasesResult);
            }
        });
    }

    public void queryINAPP(final List<String> skuList) {
        // Without a connection the query is not queued; the user only sees a notice dialog and the
        // caller must ask again later.
        if (mIsServiceConnected)
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
        else
            mActivity.runOnUiThread(() -> {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault));
                builder.setMessage("Service connecting ...")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            });
    }

    /**
     * Sorts by price, moves the first SKU whose id contains _remove_ (any case) to the end, then
     * shows titles and prices in a pick list. Example: prices 0.99, 1.99 and 4.99 with the
     * _remove_ product at 1.99 end up ordered 0.99, 4.99, 1.99.
     */
    private void showProducts(List<SkuDetails> skuDetailsList) {
        this.productList = skuDetailsList;
        SkuDetails removeProduct = null;
        SkuComparator comparator = new SkuComparator();
        Collections.sort(this.productList, comparator);

        for (int i = 0; i < this.productList.size(); i++) {
            SkuDetails product = this.productList.get(i);

            // Only the first matching product is moved; the loop stops right after removing it.
            if (product.getSku().toLowerCase(Locale.ENGLISH).indexOf("_remove_") >= 0) {
                this.productList.remove(product);
                removeProduct = product;
                break;
            }
        }
        if (removeProduct != null)
            this.productList.add(this.productList.size(), removeProduct);

        // Build the display names for the product list
        final ArrayList<String> skuNameList = new ArrayList<>();

        for (int i = 0; i < this.productList.size(); i++) {
            SkuDetails product = this.productList.get(i);
            // Pads the title to at least 35 characters before the price; longer titles are not
            // shortened.
            skuNameList.add(String.format("%-35s", product.getTitle()) + " " + product.getPrice());
        }

        // Posted to the UI thread because this method is reached from the billing response
        // listener.
        mActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault));
            builder.setTitle("Hurricane Shop")
                    .setItems(skuNameList.toArray(new String[skuNameList.size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the coming update from an empty list;
                                    // productList.get(which) is the tapped row because skuNameList
                                    // was built from productList in the same order.
                                    mPurchases.clear();
                                    initiatePurchaseFlow(productList.get(which));
                                }
                            })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * Query sku details from
     * Google Play Billing.
     */

    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType,
                                     final List<String> skuList) {
        // Creating a runnable from the request so it can run once the service is connected
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the sku details async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            // Only an OK response with a non-null list opens the product dialog;
                            // any other result is dropped with no message to the user.
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) &&
                                    (skuDetailsList != null)) {
                                    showProducts(skuDetailsList);
                                }
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    /**
     * Start a purchase flow
     */

    public void initiatePurchaseFlow(final SkuDetails skuDetails) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                // The launch call returns before the purchase ends; the outcome comes back
                // asynchronously through onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams)
                        .getResponseCode();
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Collects the updated purchases and passes them on to acknowledge or consume them;
     * other response codes are reported to the user or logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each entry goes through handlePurchase, and the listener then receives mPurchases as a
        // whole, not only the entries from this update.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }

            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Built inside runOnUiThread like every dialog here, since this method is also reached
            // from the connection callback.
            mActivity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault));
                builder.setMessage("Item is already purchased.")
                        .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i("Unity", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w("Unity", "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Drops pending and other non-PURCHASED states and any purchase whose signature fails; a
     * dropped entry leaves only a log line.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.i("Unity", "handlePurchase() - purchase not in PURCHASED state - skipping");
            return;
        }
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w("Unity", "handlePurchase() - purchase signature could not be verified - skipping");
            return;
        }
        mPurchases.add(purchase);
    }

    /**
     * Verifies a SHA1withRSA signature over the UTF-8 bytes of the purchase JSON with the stored
     * key. A missing key, data or signature returns false without trying; malformed Base64
     * (IllegalArgumentException) or any key or algorithm error also returns false, so every
     * failure counts as unverified.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        if (BASE_64_ENCODED_PUBLIC_KEY == null || BASE_64_ENCODED_PUBLIC_KEY.isEmpty()
                || signedData == null || signature == null) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            // The key must be a Base64 X.509 SubjectPublicKeyInfo encoding of an RSA key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("Unity", "verifyValidSignature() failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Handle a result from querying of purchases and pass the purchases on to
     * {@link #onPurchasesUpdated(BillingResult, List)}.
     *
     * @param result Result of querying purchases
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
            // Note: There's no need to ack/consume purchases here. This will happen in onPurchasesUpdated.
        }

        // Cleared so the list handed to the listener holds only currently owned, verified
        // purchases.
        mPurchases.clear();
        // The BillingResult carries the OK code already checked above, so onPurchasesUpdated takes
        // its processing branch.
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Consumes a purchase by token so it can be bought again; sku is not sent with the request and
     * is only carried through to the completion callback.
     */
    public void consumeAsync(final String sku, final String purchaseToken) {

// Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // UpdateListener reports success to the callback or shows the response code in a
                // dialog.
                mBillingUpdatesListener.onConsumeFinished(sku, purchaseToken, billingResult);
            }
        };

// Creating a runnable from the request so it can run once the service is connected
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build(),
                        onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Acknowledges a purchase by token; like consumeAsync it waits for a connection through
     * executeServiceRequest, and sku is only passed back in the callback.
     */
    public void acknowledgePurchase(final String sku, final String purchaseToken) {

// Generating Acknowledge Response listener
        final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                mBillingUpdatesListener.onAcknowledgeFinished(sku, purchaseToken, billingResult);
            }
        };

// Creating a runnable from the request so it can run once the service is connected
        Runnable acknowledgeRequest = new Runnable() {
            @Override
            public void run() {
                // Acknowledge the purchase async
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build(),
                        acknowledgePurchaseResponseListener);
            }
        };

        executeServiceRequest(acknowledgeRequest);
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    public interface BillingUpdatesListener {
        void onAcknowledgeFinished(String sku, String purchaseToken, BillingResult result);

        void onBillingClientSetupFinished();

        void onConsumeFinished(String sku, String purchaseToken, BillingResult result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Starts up BillingClient setup and runs processes once connected
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a fresh state listener; executeOnSuccess runs only after an OK
        // setup, so a request handed over by executeServiceRequest never runs if setup fails.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Set before running the request, so billing calls it makes through
                    // executeServiceRequest run directly instead of reconnecting again.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, the next executeServiceRequest call reconnects before
                // running its request.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Checks if subscriptions are supported for the current client
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult =
                mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        // True only when the feature query returns OK; any other response code counts as
        // unsupported.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private class UpdateListener implements BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
        }

        public void onConsumeFinished(String sku, String purchaseToken, BillingResult result) {
            // Only an OK result reaches the callback; any failure shows the numeric response code
            // in a dialog.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                mBillingCallbackUnity.onConsumeFinished(sku);
            else
                showMsg("Response Code:" + result.getResponseCode());
        }

        @Override
        public void onAcknowledgeFinished(String sku, String purchaseToken, BillingResult result) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                mBillingCallbackUnity.onAcknowledgeFinished(sku);
            else
                showMsg("Response Code:" + result.getResponseCode());
        }

        /**
         * Decides per purchase from its product id: ids containing _consume_ are consumed, all
         * others acknowledged; only the first SKU of each purchase is checked.
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            for (Purchase purchase : purchases) {
                String productId = purchase.getSkus().get(0);
                if (isConsumeSku(productId)) {
                    consumeAsync(productId, purchase.getPurchaseToken());
                } else {
                    acknowledgePurchase(productId, purchase.getPurchaseToken());
                }
            }
        }

        private void showMsg(final String msg)
        {
            mActivity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_DeviceDefault));
                builder.setMessage(msg)
                        .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        }
    }

    /**
     * Clean up the billing
     */

    public void destroy() {
        // Only a ready client is ended and cleared; if it is not ready, the client and the product
        // list are kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            // Once the client is null, onQueryPurchasesFinished returns early.
            mBillingClient = null;
            productList = null;
        }
    }

    /**
     * Runs the request right away if the service is connected, otherwise once the
     * connection has been set up successfully.
     */

    private void executeServiceRequest(Runnable runnable) {

        if (mIsServiceConnected) {
            runnable.run();
        } else {
//        Try to restart the connection on the next request to Google Play by calling the startConnection() method.
            startServiceConnection(runnable);
        }
    }

    /**
     * Case-insensitive substring check; for example coins_CONSUME_100 is consumed, while no_ads is
     * acknowledged.
     */
    public boolean isConsumeSku(String productId)
    {
        return (productId.toLowerCase(Locale.ENGLISH).indexOf("_consume_") >= 0);
    }
}
