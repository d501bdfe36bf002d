/*
 * Drives in-app billing through IabHelper: it binds to the billing service, loads SKU prices and
 * owned purchases, runs purchase and consumption flows, and reports each outcome to a
 * PurchaseObserver. SKU lists, the player id and price equivalents are pulled from a
 * PurchaseResolverDataSupplier each time they are needed. connectIabHelper tears down and rebuilds
 * the helper and retries setup, and a response code of 2 in a later inventory, purchase or consume
 * callback sends control back through it. The listener fields are built once in the constructor
 * and reused by every helper instance, while reconnectCounts is shared by every retry chain and
 * cleared by a successful setup, inventory parse or consumption. Purchases launched here carry a
 * JSON payload of player id and device id, and the purchase-finished listener rejects a purchase
 * whose payload does not match.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.torromex.sqba.common.Action;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.talsavia.flutter.sqba.analytics.AnalyticsManager;
import mobi.talsavia.flutter.sqba.internal.IabBroadcastReceiver;
import mobi.talsavia.flutter.sqba.internal.IabException;
import mobi.talsavia.flutter.sqba.internal.IabHelper;
import mobi.talsavia.flutter.sqba.internal.IabResult;
import mobi.talsavia.flutter.sqba.internal.Inventory;
import mobi.talsavia.flutter.sqba.internal.Purchase;
import mobi.talsavia.flutter.sqba.internal.SkuDetails;
import mobi.talsavia.flutter.sqba.util.PurchaseUtils;

/**
 * Purchaser logic class
 */

public class AndroidPurchaseResolver implements PurchaseResolver, IabBroadcastReceiver.IabBroadcastListener {

    private static final String TAG = AndroidPurchaseResolver.class.getSimpleName();
    private static final boolean ENABLE_DEBUG_ALERTS = false;

    /**
     * Caps the retries after a failed setup: counts 0 through 3 each trigger another attempt and 4
     * triggers the failure callback, so setup runs at most five times in a row.
     */
    private static final int RETRY_MAX = 3;

    /**
     * Shared by every retry chain and reset only on success, so once retries run out it stays
     * above RETRY_MAX and the next failed setup goes straight to its failure callback.
     */
    private int reconnectCounts = 0;
    /**
     * SKU of the latest requestPurchase; the purchase-finished listener reports cancels and errors
     * against it instead of against the returned Purchase.
     */
    private String lastInapp;
    private Activity activity;
    /**
     * Replaced on every connectIabHelper call; the listeners read this field, so they always act
     * on the newest helper.
     */
    private IabHelper iabHelper;
    private IabBroadcastReceiver broadcastReceiver;

    /**
     * Built once by prepareIabListeners and handed to every helper created on reconnect.
     */
    private IabHelper.QueryInventoryFinishedListener gotInventoryListener;
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener;
    private IabHelper.OnConsumeMultiFinishedListener oldConsumeMultiFinishedListener;
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;

    private PurchaseObserver observer;
    private PurchaseResolverDataSupplier supplier;

    /**
     * Read from the string resource sqba_iab_64_base_key and passed to each new IabHelper.
     */
    private String pblckKey;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Order matters: the listeners must exist before connectIabHelper runs, because the setup
     * callback hands gotInventoryListener to the inventory query. getIdentifier returns 0 for a
     * missing resource, and getString then throws.
     */
    public AndroidPurchaseResolver(final Activity activity, PurchaseResolverDataSupplier supplier, PurchaseObserver observer) {
        this.activity = activity;
        this.supplier = supplier;
        this.observer = observer;
        int keyId = activity.getResources().getIdentifier(
                "sqba_iab_64_base_key",
                "string",
                activity.getPackageName()
        );
        this.pblckKey = activity.getString(keyId);

        prepareIabListeners();
        // The first connection has no callbacks, so if retries run out here only log lines show
        // it.
        connectIabHelper(null, null);
    }

    /**
     * Drops any registered receiver and disposes the current helper, then builds a new one and
     * starts setup. On success it registers for purchase-update broadcasts, queries the inventory
     * and runs successful; each setup failure goes through reconnect until the shared counter
     * passes RETRY_MAX, and then failure runs.
     */
    private void connectIabHelper(final Runnable successful, final Runnable failure) {
        if (broadcastReceiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is only printed, so reconnecting carries on.
                activity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }

        // The bind action plus setPackage give an explicit intent for the com.android.vending
        // package, which is handed to the new helper.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        iabHelper = new IabHelper(activity, pblckKey, serviceIntent);

        // enable debug logging
        iabHelper.enableDebugLogging(true);

        // Trace with RETRY_MAX 3: at counts 0, 1, 2 and 3 the counter is bumped and
        // connectIabHelper is called again with the same callbacks; at 4 the check passes and
        // failure runs. The same runnable is also passed to startSetup as its second argument.
        Runnable reconnect = () -> {
            if (reconnectCounts > RETRY_MAX) {
                if (failure != null) {
                    failure.run();
                }
                return;
            }
            reconnectCounts += 1;
            connectIabHelper(successful, failure);
        };

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        iabHelper.startSetup(result -> {
            Log.i(TAG, "Setup finished.");
            Log.i(TAG, String.format("Subscriptions supported: %s", iabHelper.subscriptionsSupported()));

            if (!result.isSuccess()) {
                complain("Problem setting up in-app billing: " + result);
                reconnect.run();
                return;
            }

            // Have we been disposed of in the meantime? If so, quit.
            if (iabHelper == null) {
                reconnect.run();
                return;
            }

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            broadcastReceiver = new IabBroadcastReceiver(AndroidPurchaseResolver.this);
            // A new receiver is registered on each successful setup, and the teardown at the top
            // of this method and onDestroy unregister it. Broadcasts reach receivedBroadcast.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            activity.registerReceiver(broadcastReceiver, broadcastFilter);

            Log.i(TAG, "Setup successful. Querying inventory.");

            List<String> query = supplier.getShopItems();
            List<String> querySubs = supplier.getShopSubs();
            try {
                // Passing true asks for SKU details so that parseInventory can fill in prices;
                // results arrive at gotInventoryListener.
                iabHelper.queryInventoryAsync(true, query, querySubs, gotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error querying inventory. Another async operation in progress.");
            }

            // successful runs as soon as the query has started, before its results arrive.
            reconnectCounts = 0;
            if (successful != null) {
                successful.run();
            }
        }, reconnect);
    }

    /**
     * Picks the item type by membership in the supplier's subscription list; any SKU not listed
     * there is bought as inapp.
     */
    @Override
    public void requestPurchase(final String iapName) {
        List<String> existingSubs = null;
        String itemType;
        if (supplier.getShopSubs().contains(iapName)) {
            itemType = "subs";
            String existingSubSku = supplier.getExistingSubscription();
            // A current subscription, when the supplier reports one, goes to launchPurchaseFlow as
            // a one-element list; otherwise null is passed.
            if (existingSubSku != null) {
                existingSubs = Collections.singletonList(existingSubSku);
            }
        } else {
            itemType = "inapp";
        }

        try {
            // Set before launching so the finish listener can name the item even when the flow
            // fails.
            lastInapp = iapName;
            iabHelper.launchPurchaseFlow(activity, iapName, itemType, existingSubs, RC_REQUEST, purchaseFinishedListener, generatePayload());
        } catch (IabHelper.IabAsyncInProgressException e) {
            observer.inAppError(iapName, e);
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // An IllegalStateException is treated as a lost connection: reconnect, then run
            // requestPurchase again for the same SKU, or report an error once the retries run out.
            connectIabHelper(() -> {
                requestPurchase(iapName);
            }, () -> {
                observer.inAppError(iapName, new Throwable("Can't connect to IInAppBilling"));
                Log.i(TAG, "Can't connect to IInAppBilling");
            });
        }
    }

    @Override
    public void checkForSubscription(Action<String> complete) {
        // Runs on the UI thread; complete is called later from the inventory callback, not here.
        activity.runOnUiThread(() -> {
            try {
                iabHelper.queryInventoryAsync((result, inv) -> {
                    if (iabHelper == null) {
                        return;
                    }

                    if (result.isFailure()) {
                        complain("Failed to query inventory: " + result);
                        // Only response code 2 reconnects and reruns the whole check; any other
                        // failure returns without calling complete.
                        if (result.getResponse() == 2) {
                            connectIabHelper(() -> {
                                checkForSubscription(complete);
                            }, null);
                        }
                        return;
                    }

                    // The first owned SKU in supplier order wins: with subscriptions [a, b] and
                    // only b owned, complete gets b; if none is owned it gets null.
                    for (String sku : supplier.getShopSubs()) {
                        if (inv.hasPurchase(sku)) {
                            if (complete != null) {
                                complete.invoke(sku);
                            }
                            return;
                        }
                    }

                    if (complete != null) {
                        complete.invoke(null);
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException | IllegalStateException e) {
                // When either exception is thrown, complete is never called.
                e.printStackTrace();
            }
        });
    }

    public Intent getLastPurchaseIntent() {
        return null;
    }

    public boolean isLastPurchaseIntentExists() {
        return false;
    }

    /**
     * Queries the inventory again with the shorter overload; results go through
     * gotInventoryListener to parseInventory, which refreshes prices and consumes any owned
     * consumables.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.i(TAG, "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(gotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Returns true only when handleActivityResult reports that it handled the result, as for
     * RC_REQUEST from launchPurchaseFlow; false lets the caller route the result elsewhere, also
     * when no helper exists.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (iabHelper == null) {
            return false;
        }

        // Pass on the activity result to the helper for handling
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.i(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }

        return false;
    }

    /**
     * Same teardown as the start of connectIabHelper. The field is not cleared, so the null checks
     * in the listeners still pass for callbacks that arrive later.
     */
    @Override
    public void onDestroy() {
        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        // Rebuilds the payload from the current player id and device id and compares the two
        // strings ignoring case; a purchase made under another player id or on another device
        // fails.
        return p.getDeveloperPayload().equalsIgnoreCase(generatePayload());
    }

    /**
     * consumeFinishedListener serves fresh purchases; oldConsumeMultiFinishedListener serves the
     * owned consumables that parseInventory finds.
     */
    private void prepareIabListeners() {
        gotInventoryListener = generateGotInventoryListener();
        purchaseFinishedListener = generatePurchaseFinishedListener();
        consumeFinishedListener = generateConsumeFinishedListener();
        oldConsumeMultiFinishedListener = generateOldConsumeMultiFinishedListener();
    }

    /**
     * On failure it reports a cancel or an error for lastInapp and reconnects on response 2. On
     * success it checks the payload, then consumes consumables, whose completion
     * consumeFinishedListener reports, and reports other items straight to inAppComplete.
     */
    private IabHelper.OnIabPurchaseFinishedListener generatePurchaseFinishedListener() {
        return (result, purchase) -> {
            Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                if (lastInapp != null) {
                    // A user cancel is reported to the observer as a cancel, not an error.
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        observer.inAppCanceled(lastInapp);
                    } else {
                        observer.inAppError(lastInapp, new IabException(result));
                    }
                }

                // The reconnect has no success callback, so the failed purchase is not retried;
                // the error for the returned purchase is raised only if reconnecting fails.
                if (result.getResponse() == 2) {
                    connectIabHelper(null, () -> {
                        observer.inAppError(purchase.getSku(), new IabException(result));
                        Log.i(TAG, result.getMessage());
                    });
                }

                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                if (lastInapp != null) {
                    observer.inAppError(purchase.getSku(), new Throwable("Error purchasing. Authenticity verification failed."));
                    Log.i(TAG, "Error purchasing. Authenticity verification failed.");
                }
                return;
            }

            Log.i(TAG, "Purchase successful.");

            // Consumables count as complete only after consumption succeeds; other items complete
            // at once.
            if (PurchaseUtils.isConsumable(purchase)) {
                try {
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    observer.inAppError(purchase.getSku(), e);
                    e.printStackTrace();
                    complain(String.format("Error consuming %s", purchase.getSku()));
                }
            } else {
                observer.inAppComplete(purchase, supplier.getDollarEquivalentBySku(purchase.getSku()), supplier.getPlayerId());
            }
            // Runs after both branches, as soon as consumption has started or completion was
            // reported, and also after a consumeAsync exception.
            AnalyticsManager.getInstance().handlePurchase(purchase, supplier.getDollarEquivalentBySku(purchase.getSku()));
        };
    }

    private IabHelper.QueryInventoryFinishedListener generateGotInventoryListener() {
        return (result, inventory) -> {
            Log.i(TAG, "Query inventory finished.");

            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                // Reconnects with no callbacks; a successful reconnect queries again and its
                // results come back to this listener.
                if (result.getResponse() == 2) {
                    connectIabHelper(null, null);
                }
                return;
            }

            parseInventory(inventory);
        };
    }

    /**
     * Makes one ShopItem per SKU, items first and then subscriptions, with the price left null
     * when the inventory has no details; a SKU in both lists yields two items. Owned consumables
     * are batched for consumption, and owned non-consumables are only logged after a payload
     * check.
     */
    private void parseInventory(Inventory inventory) {
        Log.i(TAG, "Updating price for shop items.");
        List<ShopItem> shopItemList = new ArrayList<>();
        List<Purchase> consumable = new ArrayList<>();

        List<String> skus = new ArrayList<>(supplier.getShopItems());
        skus.addAll(supplier.getShopSubs());
        for (String sku : skus) {
            ShopItem item = new ShopItem();
            item.setIapName(sku);
            SkuDetails skuDetails = inventory.getSkuDetails(sku);
            if (skuDetails != null) {
                item.setPrice(skuDetails.getPrice());
            }
            shopItemList.add(item);

            if (!inventory.hasPurchase(sku)) {
                continue;
            }
            Purchase purchase = inventory.getPurchase(sku);
            if (PurchaseUtils.isConsumable(purchase)) {
                consumable.add(purchase);
            } else {
                if (verifyDeveloperPayload(purchase)) {
                    Log.i(TAG, "oldInAppComplete");
                }
            }
        }
        // The observer gets the price list before consumption starts, so any oldInAppComplete
        // calls follow the shop update.
        observer.onInAppUpdate(shopItemList);
        // consume previously owned consumable items
        if (!consumable.isEmpty()) {
            try {
                // Per-purchase results go to oldConsumeMultiFinishedListener; if another async
                // operation is running, the batch waits for the next inventory query.
                iabHelper.consumeAsync(consumable, oldConsumeMultiFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "Query inventory was successful.");
        Log.i(TAG, "Initial inventory query finished.");
        reconnectCounts = 0;
    }

    private IabHelper.OnConsumeFinishedListener generateConsumeFinishedListener() {
        return (purchase, result) -> {
            Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;

            // Success reports inAppComplete; a failure other than response 2 is only logged, and
            // the observer hears nothing.
            if (result.isSuccess()) {
                Log.i(TAG, "Consumption successful. Provisioning.");
                observer.inAppComplete(purchase, supplier.getDollarEquivalentBySku(purchase.getSku()), supplier.getPlayerId());
                reconnectCounts = 0;
            } else {
                complain("Error while consuming: " + result);
                if (result.getResponse() == 2) {
                    // The error reaches the observer only if the reconnect attempts run out.
                    connectIabHelper(null, () -> {
                        Log.i(TAG, result.getMessage());
                        observer.inAppError(purchase.getSku(), new Throwable(result.getMessage()));
                    });
                }
            }
            Log.i(TAG, "End consumption flow.");
        };
    }

    private IabHelper.OnConsumeMultiFinishedListener generateOldConsumeMultiFinishedListener() {
        return ((purchases, results) -> {
            Log.i(TAG, "Multiconsumption finished.");

            if (iabHelper == null) {
                return;
            }

            // results is indexed in step with purchases, and each success goes to
            // oldInAppComplete. Every failure with response 2 starts its own reconnect, so several
            // such failures in one batch rebuild the helper several times.
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);

                if (result.isSuccess()) {
                    Log.i(TAG, String.format("%s consumed successful", purchase.getSku()));
                    observer.oldInAppComplete(purchase, supplier.getDollarEquivalentBySku(purchase.getSku()), supplier.getPlayerId());
                    reconnectCounts = 0;
                } else {
                    complain("Error while consuming: " + result);
                    if (result.getResponse() == 2) {
                        connectIabHelper(null, () -> {
                            Log.i(TAG, result.getMessage());
                            observer.inAppError(purchase.getSku(), new Throwable(result.getMessage()));
                        });
                    }
                }
            }
        });
    }

    private void alert(String message) {
        if (!ENABLE_DEBUG_ALERTS) {
            return;
        }
    }

    /**
     * Logs at info level with an Error: prefix, then passes the same text to alert.
     */
    private void complain(String message) {
        Log.i(TAG, "Error: " + message);
        alert("Error: " + message);
    }

    private static void showDialog(AlertDialog.Builder bld) {
        bld.create().show();
    }

    /**
     * With player id p1 it yields {"player_id":"p1","UUID":"<device id>"}; a Gson JsonObject keeps
     * insertion order, so the same inputs always give the same string for verifyDeveloperPayload.
     */
    private String generatePayload() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("player_id", new JsonPrimitive(supplier.getPlayerId()));
        jsonObject.add("UUID", new JsonPrimitive(getUUID()));
        return jsonObject.toString();
    }

    /**
     * Returns the Settings.Secure ANDROID_ID value stored under the payload's UUID key.
     */
    private String getUUID() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
