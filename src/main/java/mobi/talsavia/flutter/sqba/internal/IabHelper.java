/*
 * Holds one binding to the billing service and a single operation slot. startSetup must succeed
 * and set setupDone before any purchase, query or consume can run. flagStartAsync lets only one of
 * launchPurchaseFlow, queryInventoryAsync or consumeAsync hold the slot at a time and throws
 * IabAsyncInProgressException for a second one. Queries and consumes run on a new thread and post
 * their listener to the main looper. A purchase stays pending in the purchase fields until the
 * activity hands its result to handleActivityResult. Disposal unbinds the service, either at once
 * or when flagEndAsync frees the slot.
 */
package mobi.talsavia.flutter.sqba.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3): binds it, queries products and
 * owned purchases, runs the purchase screen and consumes purchases. Every purchase is accepted only
 * when its signature verifies with the app's base64 public key. One asynchronous operation at a
 * time; listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Success code of the store's replies; every operation compares against it, and
     * IabResult.isSuccess does too.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper also uses this code itself when binding fails or the service is null.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";
    /**
     * Passed to every service call except the replace-skus buy intent, which uses
     * API_VERSION_REPLACE_SKUS.
     */
    private static final int API_VERSION = 3;
    private static final int API_VERSION_REPLACE_SKUS = 5;
    /**
     * Keys of the bundles sent to and read from the billing service.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    private final Context context;
    private final String signatureBase64;
    private final Intent serviceIntent;
    /**
     * Used by the query and consume threads to post their results to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLog;
    /**
     * volatile because these flags are written and read both on the caller's thread and on the
     * worker threads, where flagEndAsync may call dispose.
     */
    private volatile boolean setupDone;
    private volatile boolean disposed;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then calls dispose.
     */
    private boolean disposeAfterAsync;
    private boolean subscriptionsSupported;
    /**
     * Name of the running operation, or null when the slot is free; it is read and written only in
     * the synchronized methods.
     */
    private String asyncOperation;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * True only after bindService succeeded, so dispose unbinds only a connection that was made.
     */
    private boolean bound;

    // The sku lists of the last query, which the short query form asks for again.
    private List<String> itemSkus = Collections.emptyList();
    private List<String> subsSkus = Collections.emptyList();

    /**
     * Request code, item type and listener of the pending purchase. They are set just before the
     * purchase screen starts and read by handleActivityResult, which clears the listener.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey, Intent serviceIntent) {
        // The application context is kept rather than the given one; binding, unbinding and
        // package names all go through it.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
        this.serviceIntent = serviceIntent;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds the billing service and checks what it supports; onDisconnected runs when the
     * connection to the service is lost.
     */
    public void startSetup(final OnIabSetupFinishedListener listener, final Runnable onDisconnected) {
        checkNotDisposed();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (disposed) return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                // The listener gets checkSupport's result; only in-app support decides success,
                // while subscription support is just recorded.
                listener.onIabSetupFinished(checkSupport());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
                // Losing the connection clears setupDone, so later operations throw
                // IllegalStateException until onServiceConnected runs again and checkSupport
                // succeeds.
                setupDone = false;
                if (onDisconnected != null) onDisconnected.run();
            }
        };
        // If bindService returns false, setup is reported as BILLING_UNAVAILABLE at once, and no
        // connection callback follows.
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkSupport() {
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            // Any non-OK code here becomes the setup result, and setupDone stays false.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            // A non-OK code for subscriptions only leaves subscriptionsSupported false; setup
            // still succeeds.
            subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(),
                    ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            setupDone = true;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Starts the store's purchase screen; its result comes back through handleActivityResult.
     * Throws IllegalStateException when setup is not done.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // The slot is taken before any early return, so each failure path below calls flagEndAsync
        // before reporting. The launch path keeps the slot until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        try {
            // With old skus given, the replace call with version 5 is used to buy sku in their
            // place; otherwise a plain buy intent is requested.
            Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty()
                    ? service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, payload)
                    : service.getBuyIntentToReplaceSkus(API_VERSION_REPLACE_SKUS, context.getPackageName(),
                    oldSkus, sku, itemType, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The pending-purchase fields are set before the screen starts, because its result
            // reaches handleActivityResult only after this method has returned.
            purchaseRequestCode = requestCode;
            purchaseItemType = itemType;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The listener is cleared so a later activity result with the same request code is not
            // taken as this purchase.
            purchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result; false when the request code is not the pending
     * purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no purchase is pending, leaving the
        // result to the activity.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared and the slot freed before any callback, so the
        // listener can start a new operation.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        // For example, RESULT_OK with data whose response code is 7 ends in IabResult(7, "Problem
        // purchasing item.").
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, 0);
        // Cancel is checked first, so a canceled screen reports USER_CANCELLED whatever code the
        // data carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (data == null || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(data == null ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Returns true on a failed check too, since the result did belong to the pending
            // purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(purchaseItemType, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Asks again for the products and purchases of the last query.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Null lists keep itemSkus and subsSkus from the previous call. Before any earlier query
        // both lists are empty, so only purchases are fetched.
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the details of the given
     * products and subscriptions; a null list keeps the last one.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Copies are stored so later changes to the caller's lists don't reach this query or later
        // ones.
        if (moreItemSkus != null) itemSkus = new ArrayList<>(moreItemSkus);
        if (moreSubsSkus != null) subsSkus = new ArrayList<>(moreSubsSkus);
        final List<String> items = itemSkus;
        final List<String> subs = subsSkus;
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result = queryInventory(inventory, querySkuDetails, items, subs);
            // The slot is freed on the worker thread before posting, so the listener can start
            // another operation. A deferred disposal runs here, on this thread.
            flagEndAsync();
            if (!disposed && listener != null) {
                // The inventory is passed only on success; on failure the listener gets null along
                // with the result.
                mainHandler.post(() -> listener.onQueryInventoryFinished(result,
                        result.isSuccess() ? inventory : null));
            }
        }).start();
    }

    private IabResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> items, List<String> subs) {
        try {
            // Order: in-app purchases, then in-app details, then, only when subscriptions are
            // supported, subscription purchases and details. The first non-OK code stops the
            // chain; for example, OK purchases and getSkuDetails returning 6 give IabResult(6,
            // "Error refreshing inventory.").
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                response = querySkuDetails(inventory, ITEM_TYPE_INAPP, items);
            }
            if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inventory, ITEM_TYPE_SUBS, subs);
                }
            }
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Inventory refresh successful." : "Error refreshing inventory.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        // Pages through the owned purchases: each reply's continuation token goes to the next
        // getPurchases call until the token comes back null or empty.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            List<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // A reply missing either list ends the query as BAD_RESPONSE.
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // Each data string is paired with the signature at the same index. A purchase that
                // fails verification is logged and left out, and the query goes on.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not adding: " + data.get(i));
                }
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // An empty list skips the service call and counts as success, so a query with no skus
        // still returns purchases.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Bundle.putStringArrayList takes an ArrayList, so the skus are copied into one.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        List<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (list == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            // Each entry is parsed as JSON; one malformed entry throws JSONException, which
            // queryInventory turns into BAD_RESPONSE.
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Wraps the purchase in a one-element list and hands the first purchase and result to the
        // single listener.
        consumeAsync(Collections.singletonList(purchase),
                (purchases, results) -> listener.onConsumeFinished(purchases.get(0), results.get(0)));
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        // Purchases are consumed one by one. A failure doesn't stop the rest, and results match
        // purchases by index.
        new Thread(() -> {
            List<IabResult> results = new ArrayList<>();
            for (Purchase purchase : purchases) {
                results.add(consume(purchase));
            }
            flagEndAsync();
            if (!disposed && listener != null) {
                mainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app items can be consumed; other types get INVALID_CONSUMPTION without a service
        // call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token: " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    /**
     * Unbinds the service now, or when the running asynchronous operation ends.
     */
    public synchronized void disposeWhenFinished() {
        // While an operation holds the slot, disposal is left to flagEndAsync; a pending purchase
        // holds it until handleActivityResult runs.
        if (asyncOperation != null) {
            disposeAfterAsync = true;
            return;
        }
        dispose();
    }

    private void dispose() {
        // These flags are set first so later calls throw IllegalStateException and a late
        // onServiceConnected is ignored.
        setupDone = false;
        disposed = true;
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
        // With the listener cleared, a later handleActivityResult returns false.
        purchaseListener = null;
    }

    /**
     * True when the signature is the store's RSA (SHA1withRSA) signature of the data under the
     * app's public key; a key that can't be read verifies nothing.
     */
    private boolean verifyPurchase(String data, String signature) {
        // Empty data, signature or key fail verification before any key is built.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            return false;
        }
        try {
            // The key is decoded and built on every call. Bad base64 throws
            // IllegalArgumentException and a bad key throws GeneralSecurityException, and both
            // give false below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature is checked over the data string's bytes in the default charset, which
            // is UTF-8 on Android.
            verifier.update(data.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase signature can't be verified: " + e);
            return false;
        }
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized with flagEndAsync and disposeWhenFinished, so checking and taking the slot
     * happen as one step across the caller's and worker threads.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // For example, consumeAsync while a query runs throws, naming "consume" and the running
        // "refresh inventory".
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
        // A disposal deferred by disposeWhenFinished runs here as soon as the slot is freed.
        if (disposeAfterAsync) {
            dispose();
        }
    }

    private void logDebug(String message) {
        if (debugLog) Log.d(TAG, message);
    }
}
