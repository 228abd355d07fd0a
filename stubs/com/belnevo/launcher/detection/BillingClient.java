/*
 * Stand-in for the in-app billing helper (the store's IabHelper shape) that BillingManager drives.
 * The store's billing service can't be had here, so this stand-in talks to no service and answers
 * UNPAID:
 * - startSetup finishes successfully;
 * - an inventory query owns nothing and gives the details (title, price) of the products of the
 *   catalogue below;
 * - a purchase flow shows no store screen and ends not paid: cancelled by the user;
 * - consumeAsync fails for a purchase that is not owned;
 * - handleActivityResult ends a pending purchase flow the same way.
 * It needs no key: nothing here is signed, so the key given to the constructor is not used.
 * It answers from the products the account owns (ownedSkus), which no code of the app adds to: a
 * purchase flow ends paid, and an inventory lists the product, only for an owned product.
 */
package com.belnevo.launcher.detection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belnevo.launcher.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private static final String LOG_TAG = "BillingClient";
    private static final String ITEM_TYPE_INAPP = "inapp";

    /** Products the stand-in store knows: sku -> {title, price}. */
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();

    static {
        CATALOGUE.put("com.belnevo.launcher.pro", new String[]{"Pro version", "$2.99"});
        CATALOGUE.put("com.belnevo.launcher.donate1", new String[]{"Small donation", "$0.99"});
        CATALOGUE.put("com.belnevo.launcher.donate2", new String[]{"Medium donation", "$2.99"});
        CATALOGUE.put("com.belnevo.launcher.donate3", new String[]{"Large donation", "$4.99"});
    }

    private static final Set<String> ownedSkus = new HashSet<String>();

    /** True once startSetup has finished successfully. */
    public boolean setupDone = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;

    private PurchaseListener pendingListener;
    private int pendingRequestCode = -1;
    private String pendingSku;
    private String pendingPayload;

    public BillingClient(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static synchronized boolean isOwned(String sku) {
        return ownedSkus.contains(sku);
    }

    private static synchronized void setNotOwned(String sku) {
        ownedSkus.remove(sku);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Logger.debug(LOG_TAG, message);
        }
    }

    /** Sets the helper up; the listener is told on the main thread. */
    public void startSetup(final SetupListener listener) {
        logDebug("Starting in-app billing setup for " + context.getPackageName());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * Loads the owned purchases and, if querySkuDetails, the details of the given products. The
     * listener is told on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> skus, final InventoryListener listener) {
        final List<String> products = skus != null ? new ArrayList<String>(skus) : new ArrayList<String>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!setupDone) {
                    if (listener != null) {
                        listener.onQueryInventoryFinished(new BillingResult(BillingResult.HELPER_NOT_SET_UP,
                                "Billing helper is not set up."), null);
                    }
                    return;
                }
                Inventory inventory = new Inventory();
                for (String sku : CATALOGUE.keySet()) {
                    if (isOwned(sku)) {
                        inventory.addPurchase(new Purchase(sku, "", System.currentTimeMillis()));
                    }
                }
                if (querySkuDetails) {
                    for (String sku : products) {
                        SkuDetails details = createSkuDetails(sku);
                        if (details != null) {
                            inventory.addSkuDetails(details);
                        }
                    }
                }
                logDebug("Inventory loaded: " + inventory.getAllPurchases().size() + " purchases");
                if (listener != null) {
                    listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    private SkuDetails createSkuDetails(String sku) {
        String[] entry = CATALOGUE.get(sku);
        if (entry == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", ITEM_TYPE_INAPP);
            json.put("title", entry[0]);
            json.put("price", entry[1]);
            json.put("description", entry[0]);
            return new SkuDetails(ITEM_TYPE_INAPP, json.toString());
        } catch (JSONException ex) {
            Logger.logException(ex);
            return null;
        }
    }

    /**
     * Starts buying a product. No store screen exists here, so the flow ends at once (on the main
     * thread) as cancelled by the user; handleActivityResult with the same request code ends it the
     * same way if it comes first.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
        if (!setupDone || pendingListener != null) {
            final PurchaseListener refused = listener;
            final BillingResult result = !setupDone
                    ? new BillingResult(BillingResult.HELPER_NOT_SET_UP, "Billing helper is not set up.")
                    : new BillingResult(BillingResult.HELPER_BUSY, "Another purchase flow is in progress.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (refused != null) {
                        refused.onPurchaseFinished(result, null);
                    }
                }
            });
            return;
        }
        logDebug("Launching purchase flow for " + sku);
        pendingListener = listener;
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingPayload = developerPayload;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without a store screen the user can't pay: the flow returns as cancelled, or as
                // paid for a product the account owns.
                finishPurchaseFlow(isOwned(pendingSku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            }
        });
    }

    /** Ends a pending purchase flow; paid only for an owned product. */
    private void finishPurchaseFlow(int resultCode) {
        PurchaseListener listener = pendingListener;
        if (listener == null) {
            return;
        }
        String sku = pendingSku;
        String payload = pendingPayload;
        pendingListener = null;
        pendingRequestCode = -1;
        pendingSku = null;
        pendingPayload = null;
        if (resultCode == Activity.RESULT_OK && isOwned(sku) && CATALOGUE.containsKey(sku)) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"),
                    new Purchase(sku, payload, System.currentTimeMillis()));
        } else {
            logDebug("Purchase flow for " + sku + " cancelled");
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "User canceled."), null);
        }
    }

    /** Consumes an owned purchase, so the product can be bought again. */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                if (!setupDone) {
                    result = new BillingResult(BillingResult.HELPER_NOT_SET_UP, "Billing helper is not set up.");
                } else if (purchase == null || !isOwned(purchase.getSku())) {
                    result = new BillingResult(BillingResult.ITEM_NOT_OWNED, "Item not owned.");
                } else {
                    setNotOwned(purchase.getSku());
                    result = new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku());
                }
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * Handles the activity result of a purchase flow. Returns true if it belonged to the pending
     * flow, which then ends (not paid unless resultCode is RESULT_OK and the product is owned).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        finishPurchaseFlow(resultCode);
        return true;
    }
}
