/*
 * Collects the product details and purchases from one inventory query in two maps keyed by sku.
 * Only code in this package can add entries. A later entry with the same sku replaces the earlier
 * one, and an unknown sku gives null or false.
 */
package mobi.talsavia.flutter.sqba.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and owned purchases that one inventory query found, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
