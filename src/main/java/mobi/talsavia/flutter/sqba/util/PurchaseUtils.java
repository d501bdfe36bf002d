/*
 * Sorts a purchase by its item type, ignoring case: "inapp" counts as consumable, "subs" as a
 * subscription, and any other type is neither.
 */
package mobi.talsavia.flutter.sqba.util;

import mobi.talsavia.flutter.sqba.internal.Purchase;

public class PurchaseUtils {

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    public static boolean isConsumable(Purchase purchase) {
        return purchase.getItemType().equalsIgnoreCase(ITEM_TYPE_INAPP);
    }

    public static boolean isSubscription(Purchase purchase) {
        return purchase.getItemType().equalsIgnoreCase(ITEM_TYPE_SUBS);
    }
}
