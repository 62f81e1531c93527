/*
 * Runs the plug-in's billing against this project's BillingClient, which posts its answers to the
 * main looper, so each idle() delivers the pending connection, query, purchase or consume answers.
 * Purchases are signed at run time with a fresh RSA key whose public half goes to initPlugin, so
 * the plug-in's signature check can be made to pass or fail. The consumed and acknowledged lists
 * from PluginTestBase show which SKUs the game was told about.
 */
package com.ixrenor.Hurricane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

public class BillingTest extends PluginTestBase {

    /** The test's own key pair, made at run time; the game's key is not in this project. */
    private static final KeyPair KEYS = newKeyPair();
    /**
     * The Base64 text of the public key's X.509 encoding, the form passed to the plug-in as its
     * public key.
     */
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the exact UTF-8 bytes of the JSON with SHA1withRSA. With signedRight false, a trailing
     * space is signed instead, so the signature no longer matches the JSON the Purchase carries.
     * The state goes into purchaseState, for example PENDING for a purchase that is not yet paid.
     */
    private static Purchase purchase(String sku, String token, int state, boolean signedRight) throws Exception {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update((signedRight ? json : json + " ").getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static Purchase signed(String sku, String token) throws Exception {
        return purchase(sku, token, Purchase.PurchaseState.PURCHASED, true);
    }

    /**
     * Registers four products with prices in micros (990000 is $0.99) and queries them. idle()
     * delivers the details, after which the shop is the latest dialog.
     */
    private AlertDialog openShop() {
        BillingClient.addProduct("gems_consume_500", "500 Gems", "$4.99", 4990000);
        BillingClient.addProduct("gems_consume_100", "100 Gems", "$0.99", 990000);
        BillingClient.addProduct("noads_REMOVE_ads", "No Ads", "$1.99", 1990000);
        BillingClient.addProduct("vip_pass", "VIP Pass", "$2.99", 2990000);
        PluginFunc.queryINAPP(Arrays.asList("gems_consume_500", "gems_consume_100", "noads_REMOVE_ads", "vip_pass"));
        idle();
        return latestDialog();
    }

    @Test
    public void restoreConsumesOrAcknowledgesOnlyVerifiedPurchasedItems() throws Exception {
        // Of the four owned purchases, only the first two are both verified and PURCHASED: t3's
        // bad signature and t4's pending state keep those two out of both lists. coins_CONSUME_100
        // is consumed even though it is in no catalogue, and vip_pass is acknowledged instead.
        BillingClient.addOwnedPurchase(signed("coins_CONSUME_100", "t1"));
        BillingClient.addOwnedPurchase(signed("vip_pass", "t2"));
        BillingClient.addOwnedPurchase(purchase("gems_consume_500", "t3", Purchase.PurchaseState.PURCHASED, false));
        BillingClient.addOwnedPurchase(purchase("gems_consume_100", "t4", Purchase.PurchaseState.PENDING, true));

        startPlugin(PUBLIC_KEY);
        // Runs the posted connection answer, after which owned purchases are restored.
        idle();

        assertEquals(Arrays.asList("coins_CONSUME_100"), consumed);
        assertEquals(Arrays.asList("vip_pass"), acknowledged);
    }

    @Test
    public void shopListsItemsCheapestFirstWithTheRemoveItemLast() {
        startPlugin(PUBLIC_KEY);
        PluginFunc.queryINAPP(Arrays.asList("gems_consume_100"));
        // Before idle() the connection answer has not run, so the query shows this waiting
        // message.
        assertEquals("Service connecting ...", messageOf(latestDialog()));
        idle();

        AlertDialog shop = openShop();

        assertEquals("Hurricane Shop", shadowOf(shop).getTitle().toString());
        CharSequence[] items = shadowOf(shop).getItems();
        // Ordered by price (0.99, 2.99, 4.99), except No Ads at 1.99, which is put last. Each
        // title is padded to 35 characters and followed by a space and the price.
        assertArrayEquals(new String[] {
                String.format("%-35s", "100 Gems") + " $0.99",
                String.format("%-35s", "VIP Pass") + " $2.99",
                String.format("%-35s", "500 Gems") + " $4.99",
                String.format("%-35s", "No Ads") + " $1.99"}, Arrays.stream(items).map(CharSequence::toString).toArray());
    }

    @Test
    public void buyingWithoutPaymentHandsNothingOn() {
        startPlugin(PUBLIC_KEY);
        idle();
        ShadowLog.clear();

        // Item 0 is 100 Gems. No purchase was set with setNextPurchase, so the store answers
        // USER_CANCELED and nothing becomes owned.
        shadowOf(openShop()).clickOnItem(0);
        idle();

        assertTrue(consumed.isEmpty());
        assertTrue(acknowledged.isEmpty());
        assertTrue(BillingClient.getOwnedPurchases().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("user cancelled"));
    }

    @Test
    public void aPaidPurchaseReachesTheGameAndAnOwnedItemIsRefused() throws Exception {
        startPlugin(PUBLIC_KEY);
        idle();
        AlertDialog shop = openShop();

        BillingClient.setNextPurchase(signed("gems_consume_100", "t5"));
        shadowOf(shop).clickOnItem(0);
        idle();
        assertEquals(Arrays.asList("gems_consume_100"), consumed);

        BillingClient.setNextPurchase(signed("vip_pass", "t6"));
        // Item 1 is VIP Pass, since the shop lists the cheapest first.
        shadowOf(shop).clickOnItem(1);
        idle();
        assertEquals(Arrays.asList("vip_pass"), acknowledged);

        // t6 stays in the store's owned map, because acknowledging does not remove a purchase, so
        // the flow answers ITEM_ALREADY_OWNED.
        shadowOf(shop).clickOnItem(1);
        idle();
        assertEquals("Item is already purchased.", messageOf(latestDialog()));
    }

    @Test
    public void aFailedConsumeShowsItsResponseCode() throws Exception {
        startPlugin(PUBLIC_KEY);
        idle();
        AlertDialog shop = openShop();

        BillingClient.setNextPurchase(signed("gems_consume_100", "t9"));
        // The flow makes t9 owned at once and posts the purchase answer, which runs only at
        // idle().
        shadowOf(shop).clickOnItem(0);
        // Another client of the store consumes the purchase before the plug-in hears of it.
        BillingClient.newBuilder(activity).build().consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken("t9").build(), (r, t) -> { });
        // The other client's consume removed t9 first, so the plug-in's own consume answers
        // ITEM_NOT_OWNED (8), and the game hears nothing.
        idle();

        assertTrue(consumed.isEmpty());
        assertEquals("Response Code:" + BillingClient.BillingResponseCode.ITEM_NOT_OWNED, messageOf(latestDialog()));
    }

    @Test
    public void destroyBillingEndsTheConnection() {
        startPlugin(PUBLIC_KEY);
        idle();
        // Drops the connect log so that get(0) is the one endConnection writes.
        ShadowLog.clear();

        PluginFunc.destroyBilling();

        assertEquals("connection ended", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
    }

    @Test
    public void subscriptionsAreSupportedOnceTheStoreIsConnected() {
        BillingManager billing = new BillingManager(activity, PUBLIC_KEY, callback);
        // isFeatureSupported answers SERVICE_DISCONNECTED until idle() runs the posted connection.
        assertFalse(billing.areSubscriptionsSupported());
        idle();
        assertTrue(billing.areSubscriptionsSupported());
    }
}
