package mobi.talsavia.flutter.sqba.shop;

import java.util.List;

import mobi.talsavia.flutter.sqba.internal.Purchase;

/**
 * Callbacks from AndroidPurchaseResolver; the int argument receives the supplier's
 * getDollarEquivalentBySku value.
 */
public interface PurchaseObserver {
    void onInAppUpdate(List<ShopItem> shopItems);
    void inAppComplete(Purchase purchase, int dollarEquivalent, String playerId);
    void oldInAppComplete(Purchase purchase, int dollarEquivalent, String playerId);
    void inAppError(final String item, Throwable throwable);
    void inAppCanceled(String iapName);
}
