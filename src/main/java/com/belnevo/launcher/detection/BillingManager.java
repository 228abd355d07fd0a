/*
 * Tracks whether the user owns the pro upgrade and which catalog items they own, through a
 * BillingClient that the constructor sets up asynchronously. When setup succeeds, queryInventory
 * runs, and its callback fills prices and owned flags in the static product lists, decides the
 * premium flag, saves that state through SuspiciousAppDetector and notifies every registered
 * PremiumStateListener. A purchases-updated broadcast and a delayed retry also re-run that query.
 * launchUpgradeFlow waits until no inventory load or purchase is pending, then starts a purchase
 * whose result arrives in purchaseListener. Separately, scanInstalledApps hashes installed app
 * icons in the background and collects the packages whose hash matches a bundled list.
 */
package com.belnevo.launcher.detection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnevo.launcher.Logger;
import com.belnevo.launcher.MainActivity;
import com.belnevo.launcher.MainHandler;
import com.belnevo.launcher.ResourceHelper;
import com.belnevo.launcher.dialogs.ActivityCommands;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class BillingManager
{

    /**
     * Static and replaced by each constructor call, so every instance shares the lists built last;
     * the inventory and purchase callbacks fill prices and owned flags in place.
     */
    public static ArrayList<Product> upgradeProducts = new ArrayList<Product> ();
    public static ArrayList<Product> donateProducts = new ArrayList<Product> ();
    private final String logTag = this.getClass ().getSimpleName ();
    /**
     * Starts from the saved state in the constructor, then is overwritten by each inventory
     * result, a pro purchase or a consume.
     */
    boolean premium = false;
    /**
     * Purchase record for the pro SKU from the last successful inventory and the item
     * consumePurchase hands to the billing client; null until then or when the SKU is not owned.
     */
    private Purchase premiumPurchase;
    BillingClient.PurchaseListener purchaseListener;
    BillingClient.InventoryListener inventoryListener;
    public boolean setupDone = false;
    /**
     * Set while an inventory query is outstanding and cleared at the end of inventoryListener;
     * launchUpgradeFlow and retryRunnable wait or skip while it is true.
     */
    boolean inventoryLoading = false;
    /**
     * Set when a purchase flow is launched and cleared by purchaseListener, so launchUpgradeFlow
     * does not start a second flow on top of the first.
     */
    boolean purchaseInProgress = false;
    private Context context;
    /**
     * Points back at this object once the constructor has a context and key; the anonymous
     * purchase listener passes it to the suspicious-app check.
     */
    private BillingManager instance;
    BillingClient billing;
    /**
     * Notified in order of addition on every inventory result and on a pro purchase.
     */
    ArrayList<PremiumStateListener> premiumListeners;

    UpgradeListener upgradeListener;

    public interface UpgradeListener
    {

        void onUpgradeResult (boolean successful);
    }


    public interface PremiumStateListener
    {

        void onPremiumChanged (boolean premium);
    }


    /**
     * Re-queries the inventory whenever the purchases-updated broadcast arrives, but only after
     * the billing client reports its own setup done.
     */
    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver ()
    {


        @Override
        public void onReceive (Context context, Intent intent)
        {
            if (billing != null && billing.setupDone)
                queryInventory ();
        }
    };


    /**
     * Non-null while a scan runs; scanInstalledApps returns early in that case, so at most one
     * scan is active per instance.
     */
    AsyncTask<Void, Void, Void> iconScanTask;


    /**
     * Written from the scan's background thread.
     */
    public boolean scanning = false;
    /**
     * Price string of the pro SKU from the last inventory that listed it; null until then.
     */
    private String premiumPrice = null;


    /**
     * Builds the catalog, registers the purchase receiver and starts billing setup; a given
     * listener learns the saved premium state at once, before any store query. With a null context
     * or key it returns after creating the two callbacks, leaving billing and context null.
     */
    public BillingManager (final Context context, String base64EncodedPublicKey, PremiumStateListener listener)
    {

        // Listener that's called when we finish querying the items and subscriptions we own
        inventoryListener = new BillingClient.InventoryListener ()
        {

            @Override
            public void onQueryInventoryFinished (BillingResult result, Inventory inventory)
            {
                Logger.log (logTag, "Query inventory finished.");

                // Returns without touching any state, which also leaves inventoryLoading set.
                if (billing == null) return;

                Logger.log (logTag, "Query inventory was successful.");

                // A failed or missing result counts as not owned here; the failure branch below
                // can still restore premium from the saved state.
                if (result.isFailure () || inventory == null)
                {
                    premium = false;
                }
                else
                {

                    // Copies store prices onto the catalog entries by SKU; an SKU the store did
                    // not return keeps its previous price.
                    for (int i = 0; i < upgradeProducts.size (); i++)
                    {
                        if (inventory.getSkuDetails (upgradeProducts.get (i).sku) != null)
                            upgradeProducts.get (i).price = inventory.getSkuDetails (upgradeProducts.get (i).sku).getPrice ();
                    }
                    for (int i = 0; i < donateProducts.size (); i++)
                    {
                        if (inventory.getSkuDetails (donateProducts.get (i).sku) != null)
                            donateProducts.get (i).price = inventory.getSkuDetails (donateProducts.get (i).sku).getPrice ();
                    }
                    // Marks an entry owned when any purchase has the same SKU; the flags are only
                    // ever set, so an item absent from a later query stays marked owned.
                    for (Purchase purchase : inventory.getAllPurchases ())
                    {
                        for (Product product : upgradeProducts)
                            if (product.sku.equals (purchase.getSku ()))
                                product.owned = true;
                        for (Product product : donateProducts)
                            if (product.sku.equals (purchase.getSku ()))
                                product.owned = true;
                    }

                    premiumPurchase = inventory.getPurchase ("com.belnevo.launcher.pro");

                    if (inventory.getSkuDetails ("com.belnevo.launcher.pro") != null)
                        premiumPrice = inventory.getSkuDetails ("com.belnevo.launcher.pro").getPrice ();

                    // Premium requires a purchase record for the pro SKU that also passes
                    // verifyPurchase.
                    premium = (premiumPurchase != null && verifyPurchase (premiumPurchase));

                    // Saves the outcome through SuspiciousAppDetector; the constructor and the
                    // failure branch below read it back with findIdPartIndex.
                    if (premium)
                    {
                        SuspiciousAppDetector.saveMiddleIdPart (context);
                    }
                    else SuspiciousAppDetector.saveLastIdPart (context);

                }

                // Reached only when the store confirmed premium, since a failed query set it false
                // above; the failed-check count starts over from here.
                if (premium)
                {
                    ActivityCommands.sendCommand16 (context);
                    SuspiciousAppDetector.saveMiddleIdPart (context);
                    SuspiciousAppDetector.resetErrorCount (context);
                }
                else
                {
                    long currentTime = System.currentTimeMillis ();
                    if (!result.isFailure () || SuspiciousAppDetector.findIdPartIndex (context) != 1) ;
                        //Nothing to do: the query succeeded or the saved state is not the premium one
                    else
                    {
                        //The store could not be reached while the saved state is premium:
                        //keep premium, counting the failed checks up to the limit

                        if (SuspiciousAppDetector.getErrorCount (context) >= 100)
                        {
                            // After 100 counted failures premium is still kept, but sendCommand8
                            // is sent on each further failure.
                            premium = true;
                            ActivityCommands.sendCommand8 (context);
                        }
                        else
                        {
                            // Only the first failure since construction is counted, so retries
                            // within one instance add at most one; reaching 100 takes 100
                            // instances that each hit a failure.
                            if (firstCheck) SuspiciousAppDetector.incrementErrorCount (context);
                            firstCheck = false;
                            premium = true;
                        }
                        //Schedule a retry only if none is pending
                        if (handler == null)
                        {
                            handler = new Handler ();
                            // 600 * 500 ms = 300000 ms, five minutes, before retryRunnable queries
                            // again; the non-null handler marks that retry as pending.
                            handler.postDelayed (retryRunnable, 600 * 500);
                        }

                    }
                    if (SuspiciousAppDetector.findIdPartIndex (context) != 1)
                        ;
                }

                // Every listener hears the final value, including a premium kept after a failed
                // query.
                if (premiumListeners != null && premiumListeners.size () > 0)
                    for (PremiumStateListener listener : premiumListeners)
                        listener.onPremiumChanged (premium);
                // This flag marks the first inventory result, not the billing client's own setup
                // flag that purchaseReceiver checks.
                setupDone = true;
                Logger.log (logTag, "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
                // Cleared last, after the listeners ran, so launchUpgradeFlow waits until the
                // owned flags are current.
                inventoryLoading = false;
            }
        };
        purchaseListener = new BillingClient.PurchaseListener ()
        {

            @Override
            public void onPurchaseFinished (BillingResult result, Purchase purchase)
            {

                Logger.log (logTag, "Purchase finished: " + result + ", purchase: " + purchase);

                // When the check reports a suspicious app, only sendCommand512 runs; owned flags,
                // listeners and purchaseInProgress are left as they are.
                if (SuspiciousAppDetector.isSuspiciousAppRunning (context, instance))
                    ActivityCommands.sendCommand512 (context);
                else if (billing == null)
                {
                    purchaseInProgress = false;
                    return;
                }
                else if (purchase == null)
                {
                    purchaseInProgress = false;
                    if (upgradeListener != null)
                        upgradeListener.onUpgradeResult (false);
                    if (MainHandler.handler != null)
                    {
                        Message message = new Message ();
                        message.obj = new Integer[]{2};
                        MainHandler.handler.sendMessage (message);
                    }
                }
                else
                {
                    Logger.log (logTag, "Purchase successful.");
                    for (Product product : upgradeProducts)
                        if (purchase.getSku ().equals (product.sku))
                            product.owned = true;
                    for (Product product : donateProducts)
                        if (purchase.getSku ().equals (product.sku))
                            product.owned = true;
                    // Only the pro SKU turns premium on here, and listeners are told true directly
                    // without a new inventory query.
                    if (purchase.getSku ().equals ("com.belnevo.launcher.pro"))
                    {
                        Logger.log (logTag, "Purchase is premium upgrade. Congratulating user.");
                        premium = true;

                        SuspiciousAppDetector.saveMiddleIdPart (context);

                        ActivityCommands.sendCommand32 (context);

                        if (premiumListeners != null && premiumListeners.size () > 0)
                            for (PremiumStateListener listener : premiumListeners)
                                listener.onPremiumChanged (true);
                    }
                    else
                    {
                        // Ends true when the SKU matches any donation entry; other SKUs send no
                        // command.
                        boolean donated = false;
                        for (Product product : donateProducts)
                            if (purchase.getSku ().equals (product.sku))
                            {
                                product.owned = true;
                                donated = true;
                            }

                        if (donated) ActivityCommands.sendCommand128 (context);
                    }
                    // Success is reported for any non-null purchase, pro or donation.
                    if (upgradeListener != null)
                        upgradeListener.onUpgradeResult (true);
                    if (MainHandler.handler != null)
                    {
                        Message message = new Message ();
                        message.obj = new Integer[]{1};
                        MainHandler.handler.sendMessage (message);
                    }
                    purchaseInProgress = false;
                }


            }
        };

        // Both callbacks exist before this check, but without a context or key nothing is
        // registered or set up.
        if (context == null || base64EncodedPublicKey == null) return;

        instance = this;
        setupDone = false;
        this.context = context;

        // The static lists are replaced rather than cleared, so code still holding the old lists
        // keeps the old entries.
        upgradeProducts = new ArrayList<Product> ();
        donateProducts = new ArrayList<Product> ();
        upgradeProducts.add (new Product ("com.belnevo.launcher.pro",
                ResourceHelper.getStringId ("item_premium"),
                ResourceHelper.getStringId ("subheader_premium"),
                ResourceHelper.getDrawableId ("main_ic_pro"), null, false));
        donateProducts.add (new Product ("com.belnevo.launcher.donate1",
                ResourceHelper.getStringId ("item_donate_1"),
                ResourceHelper.getStringId ("subheader_donate_1"),
                ResourceHelper.getDrawableId ("dialog_buy_icon_donate1"), null, false));
        donateProducts.add (new Product ("com.belnevo.launcher.donate2",
                ResourceHelper.getStringId ("item_donate_2"),
                ResourceHelper.getStringId ("subheader_donate_2"),
                ResourceHelper.getDrawableId ("dialog_buy_icon_donate2"), null, false));
        donateProducts.add (new Product ("com.belnevo.launcher.donate3",
                ResourceHelper.getStringId ("item_donate_3"),
                ResourceHelper.getStringId ("subheader_donate_3"),
                ResourceHelper.getDrawableId ("dialog_buy_icon_donate3"), null, false));

        // Create the billing helper with the context and the public key
        billing = new BillingClient (context, base64EncodedPublicKey);

        billing.enableDebugLogging (false);

        Logger.log (logTag, "Starting setup.");

        // Set before setup so launchUpgradeFlow waits for the first inventory result.
        inventoryLoading = true;
        firstCheck = true;
        IntentFilter intentFilter = new IntentFilter ("com.android.vending.billing.PURCHASES_UPDATED");
        // dispose unregisters this receiver from the same context.
        this.context.registerReceiver (purchaseReceiver, intentFilter);

        premiumListeners = new ArrayList<PremiumStateListener> ();

        // Until the store answers, premium is read from the saved state, where index 1 means
        // premium.
        premium = SuspiciousAppDetector.findIdPartIndex (this.context) == 1;

        if (listener != null)
        {
            addPremiumListener (listener);
            // addPremiumListener already reported the state, so this listener receives the same
            // value twice.
            listener.onPremiumChanged (premium);
        }
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billing.startSetup (new BillingClient.SetupListener ()
        {

            @Override
            public void onSetupFinished (BillingResult result)
            {
                Logger.log (logTag, "Setup finished.");

                // On a setup failure no inventory is queried, so inventoryLoading stays true and
                // premium keeps the saved value.
                if (!result.isSuccess ())
                {
                    Logger.log (logTag, "Problem setting up in-app billing: " + result);
                    return;
                }

                if (billing == null)
                    return;

                queryInventory ();
                Logger.log (logTag, "Setup successful. Querying inventory.");
            }
        });


    }


    /**
     * Holds the saved state until the first inventory result, then the latest decision.
     */
    public boolean isPremium ()
    {
        return premium;
    }


    /**
     * Non-null while a retry is scheduled; retryRunnable clears it once it runs a query.
     */
    private Handler handler;
    private boolean firstCheck = true;

    private Runnable retryRunnable = new Runnable ()
    {

        @Override
        public void run ()
        {
            // When a load is in progress the handler stays non-null, so later failures schedule no
            // new retry and this runnable does not repost itself.
            if (!inventoryLoading)
            {
                queryInventory ();
                handler = null;
            }
            //If the inventory is loading right now, its callback finishes the work
        }
    };


    /**
     * Only undoes the receiver registration; unregistering twice throws IllegalArgumentException,
     * which is caught and logged.
     */
    public void dispose ()
    {
        try
        {
            context.unregisterReceiver (purchaseReceiver);
        }
        catch (Exception ex)
        {
            Logger.logException (ex);
        }
    }


    /**
     * Asks for details of every catalog SKU, upgrades first and then donations, and marks loading
     * until inventoryListener runs; billing must exist, so the constructor must have had a context
     * and key.
     */
    public void queryInventory ()
    {
        List<String> productIds = new ArrayList<String> ();
        inventoryLoading = true;
        for (Product product : upgradeProducts) productIds.add (product.sku);
        for (Product product : donateProducts) productIds.add (product.sku);
        billing.queryInventoryAsync (true, productIds, inventoryListener);
    }


    /**
     * Catalog entry holding the SKU, string and drawable resource IDs for display, and the price
     * and owned flag filled in from the store.
     */
    public static class Product
    {


        public String sku;
        String price;
        int titleRes;
        int subtitleRes;
        int iconRes;
        public boolean owned;


        Product (String sku, int itemTitle, int subtitle, int icon, String price, boolean owned)
        {
            this.sku = sku;
            titleRes = itemTitle;
            subtitleRes = subtitle;
            this.price = price;
            iconRes = icon;
            this.owned = owned;
        }
    }


    /**
     * Returns the MD5 of the bytes as 32 lowercase hex digits, left-padded because
     * BigInteger.toString drops leading zeros: a digest starting with byte 0x0a gives 31 digits
     * starting "a", padded back to "0a". If MD5 is unavailable the result is an empty string.
     */
    public static String md5Hex (byte[] message)
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance ("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        String digestHex = "";
        if (md != null)
        {
            md.update (message, 0, message.length);
            BigInteger bigInt = new BigInteger (1, md.digest ());
            digestHex = bigInt.toString (16);
            while (digestHex.length () < 32)
                digestHex = "0" + digestHex;
        }
        return digestHex;
    }


    /**
     * Stores pixels column by column, 4 bytes each in blue, green, red, alpha order from the ARGB
     * int, at offset (height * i + j) * 4; in a 2x3 bitmap pixel (1, 2) starts at (3 * 1 + 2) * 4
     * = 20. A recycled bitmap yields an all-zero array of the same size.
     */
    private byte[] bitmapToBytes (Bitmap bitmap)
    {
        byte[] bytes = new byte[bitmap.getWidth () * bitmap.getHeight () * 4];
        if (!bitmap.isRecycled ())
            for (int i = 0; i < bitmap.getWidth (); ++i)
                for (int j = 0; j < bitmap.getHeight (); ++j)
                {
                    int c = bitmap.getPixel (i, j);
                    bytes[bitmap.getHeight () * i * 4 + j * 4] = (byte) (c & 0xFF);
                    bytes[bitmap.getHeight () * i * 4 + j * 4 + 1] = (byte) ((c >> 8) & 0xFF);
                    bytes[bitmap.getHeight () * i * 4 + j * 4 + 2] = (byte) ((c >> 16) & 0xFF);
                    bytes[bitmap.getHeight () * i * 4 + j * 4 + 3] = (byte) ((c >> 24) & 0xFF);
                }
        return bytes;
    }


    /**
     * Reloaded from the icon_hashes string array at the start of each scan.
     */
    ArrayList<String> iconHashes = new ArrayList<String> ();
    /**
     * Grows across scans and is never cleared, so a package found in two scans appears twice.
     */
    public ArrayList<String> foundPackages = new ArrayList<String> ();


    /**
     * Compares icons on an AsyncTask and runs onScanEnd on the main thread afterwards; a call made
     * while a scan runs is ignored and its onScanEnd never runs.
     */
    public void scanInstalledApps (final Runnable onScanEnd)
    {

        if (iconScanTask != null) return;
        iconScanTask = new AsyncTask<Void, Void, Void> ()
        {

            @Override
            protected Void doInBackground (Void... params)
            {
                scanning = true;
                Logger.log ("Checker", "StartFateSrch");
                long startTime = System.currentTimeMillis ();
                PackageManager manager = context.getPackageManager ();
                List<ApplicationInfo> apps = manager.getInstalledApplications (PackageManager.GET_META_DATA);
                iconHashes = new ArrayList<String> (Arrays.asList (context.getResources ().getStringArray (ResourceHelper.getArrayId ("icon_hashes"))));
                Bitmap bitmap;
                Logger.log ("Checker", "App count:" + apps.size ());
                for (ApplicationInfo app : apps)
                {

                    // Only bitmap-backed icons are hashed; packages with other drawable types are
                    // never matched.
                    if (manager.getApplicationIcon (app) instanceof BitmapDrawable)
                    {

                        bitmap = ((BitmapDrawable) manager.getApplicationIcon (app)).getBitmap ();
                        String hash = md5Hex (bitmapToBytes (bitmap));

                        // Each hash is checked against every known entry, so a package matching
                        // several entries is added once per match.
                        for (String knownHash : iconHashes)
                        {


                            if (knownHash.equals (hash))
                            {
                                foundPackages.add (app.packageName);
                                Logger.log ("Checker", app.packageName);
                            }
                        }
                    }
                }
                Logger.log ("Checker", "FinishedFateSrch (" + ((System.currentTimeMillis () - startTime) / 1000) + " s)");
                scanning = false;
                return null;
            }


            @Override
            protected void onPostExecute (Void result)
            {
                if (onScanEnd != null)
                    onScanEnd.run ();
                // Cleared after the callback so a new scan can start.
                iconScanTask = null;
            }

        };
        iconScanTask.execute ();
    }


    /**
     * The new listener hears the current state at once, before any later change.
     */
    public void addPremiumListener (PremiumStateListener listener)
    {
        if (premiumListeners == null)
            premiumListeners = new ArrayList<PremiumStateListener> ();
        premiumListeners.add (listener);
        listener.onPremiumChanged (premium);
    }


    /**
     * contains and remove use equals; a listener added twice needs two calls to be removed.
     */
    public void removePremiumListener (PremiumStateListener listener)
    {
        if (premiumListeners == null
                || listener == null
                || !premiumListeners.contains (listener))
            return;
        premiumListeners.remove (listener);
    }


    public void setUpgradeListener (UpgradeListener listener)
    {
        upgradeListener = listener;
    }


    /**
     * Posts to a Handler on the calling thread, which needs a Looper, and reposts every 200 ms
     * until no inventory load or purchase is pending. An SKU already marked owned reports success
     * without a store call; otherwise the flow starts with request code 10001, and 500 ms later
     * the activity, which must be a MainActivity, is told it launched.
     */
    public void launchUpgradeFlow (final Activity activity, final String productSku)
    {
        Logger.log (logTag, "Upgrade button clicked; launching purchase flow for upgrade.");

        final Handler handler = new Handler ();
        handler.post (new Runnable ()
        {

            @Override
            public void run ()
            {

                String payload = "";

                if (!inventoryLoading && !purchaseInProgress)
                {
                    //Check if this item is already owned, if it is, then we just report success
                    //Otherwise purchase is required


                    boolean owned = false;


                    for (BillingManager.Product product : BillingManager.upgradeProducts)
                        if (product.sku.equals (productSku) && product.owned)
                        {
                            owned = true;
                            break;
                        }

                    if (!owned)
                        for (BillingManager.Product product : BillingManager.donateProducts)
                            if (product.sku.equals (productSku) && product.owned)
                            {
                                owned = true;
                                break;
                            }


                    if (!owned)
                    {
                        billing.launchPurchaseFlow (activity, productSku, 10001,
                                purchaseListener, payload);
                        purchaseInProgress = true;

                        new Handler (Looper.getMainLooper ()).postDelayed (new Runnable ()
                        {

                            @Override
                            public void run ()
                            {
                                ((MainActivity) activity).onPurchaseFlowLaunched (true);
                            }
                        }, 500);
                    }
                    else if (upgradeListener != null) upgradeListener.onUpgradeResult (true);
                }
                else handler.postDelayed (this, 200);
            }
        });

    }


    /**
     * Consumes the stored pro purchase, and premium turns false only when the callback returns a
     * purchase with the pro SKU; with no stored purchase, null is still handed on and only the log
     * line is skipped.
     */
    public void consumePurchase ()
    {
        if (premiumPurchase != null)
            Logger.log (logTag, "Consuming");
        billing.consumeAsync (premiumPurchase, new BillingClient.ConsumeListener ()
        {

            @Override
            public void onConsumeFinished (Purchase purchase, BillingResult result)
            {
                if (purchase != null && purchase.getSku ().equals ("com.belnevo.launcher.pro"))
                    premium = false;
            }
        });
    }


    /**
     * Accepts every purchase; the developer payload is read but not checked.
     */
    boolean verifyPurchase (Purchase purchase)
    {
        String payload = purchase.getDeveloperPayload ();


        return true;
    }


    /**
     * The activity forwards its result here so the billing client can finish a flow started with
     * request code 10001; the client's boolean is returned unchanged.
     */
    public boolean handleActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        return billing.handleActivityResult (requestCode, resultCode, data);
    }


}
