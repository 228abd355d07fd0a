/*
 * Stand-in for the in-app billing helper's Purchase: one owned product with the developer payload
 * given when it was bought. Part of the billing stand-in (BillingClient), which answers unpaid:
 * only test code can make it hand out a Purchase.
 */
package com.belnevo.launcher.detection;

public class Purchase {

    private final String sku;
    private final String developerPayload;
    private final long purchaseTime;

    Purchase(String sku, String developerPayload, long purchaseTime) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " at " + purchaseTime;
    }
}
