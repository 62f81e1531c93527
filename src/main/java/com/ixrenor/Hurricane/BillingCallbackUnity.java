/*
 * Receives the SKU once a consume or acknowledge step finishes.
 */
package com.ixrenor.Hurricane;

interface BillingCallbackUnity {
    void onConsumeFinished(String sku);
    void onAcknowledgeFinished(String sku);
}
