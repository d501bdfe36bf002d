/*
 * Parses the product JSON once, when the object is built, and keeps only productId as the sku and
 * the price text. A missing key does not throw, but JSON that does not parse throws JSONException.
 */
package mobi.talsavia.flutter.sqba.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store sends them in JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        price = object.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
