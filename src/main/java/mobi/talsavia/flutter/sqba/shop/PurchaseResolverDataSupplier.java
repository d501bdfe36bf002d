/*
 * Values the resolver pulls on demand: player id, item and subscription SKUs, price equivalents,
 * current subscription.
 */
package mobi.talsavia.flutter.sqba.shop;

import java.util.List;

public interface PurchaseResolverDataSupplier {

    String getPlayerId();

    List<String> getShopItems();

    List<String> getShopSubs();

    int getDollarEquivalentBySku(String sku);

    String getExistingSubscription();
}
