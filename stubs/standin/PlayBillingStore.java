/*
 * Stand-in for the Play Store's billing service and its store (the Play Store app can't be had
 * here). Product details come from a catalog that its caller fills; it owns no purchases; its
 * purchase screen ends unpaid. Only a test's own call (handBackPurchase) makes the screen hand back
 * a purchase, and setResponseCode makes the store answer with an error code such as 2 (service
 * unavailable).
 */
package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStore extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String[]> catalog = new LinkedHashMap<>();
    private int responseCode = OK;
    private String handedBackData;
    private String handedBackSignature;

    public PlayBillingStore(Context context) {
        this.context = context;
    }

    /** Puts a product ("inapp") or subscription ("subs") with its price into the catalog. */
    public void addProduct(String sku, String type, String price) {
        catalog.put(sku, new String[]{type, price});
    }

    /** The code that every query answers with; OK unless a test sets it. */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /** Makes the next purchase screen end with this purchase and signature: a test's call only. */
    public void handBackPurchase(String purchaseData, String signature) {
        handedBackData = purchaseData;
        handedBackSignature = signature;
    }

    /** How the purchase screen ends: unpaid (cancelled), unless a test handed a purchase back. */
    public Instrumentation.ActivityResult finishPurchaseScreen() {
        if (handedBackData == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        Intent data = new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", handedBackData)
                .putExtra("INAPP_DATA_SIGNATURE", handedBackSignature);
        handedBackData = null;
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = response(responseCode);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = catalog.get(sku);
            if (product != null && product[0].equals(type)) {
                details.add(json("productId", sku, "type", type, "price", product[1]));
            }
        }
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        String[] product = catalog.get(sku);
        if (product == null || !product[0].equals(type)) {
            return response(ITEM_UNAVAILABLE);
        }
        Bundle reply = response(responseCode);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    /** No purchases are owned: the lists are empty. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle reply = response(responseCode);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
