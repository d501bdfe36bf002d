package mobi.talsavia.flutter.sqba.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON, the store's signature of that JSON, and the item
 * type it was queried or bought as ("inapp" or "subs").
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;
    private final String developerPayload;

    /**
     * Throws JSONException when originalJson is not a JSON object. Because optString is used,
     * absent fields become empty strings, never null.
     */
    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        JSONObject object = new JSONObject(originalJson);
        this.itemType = itemType;
        // Kept as received, not rebuilt from the parsed object, because the signature covers this
        // exact text.
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = object.optString("productId");
        this.token = object.optString("purchaseToken");
        this.developerPayload = object.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
