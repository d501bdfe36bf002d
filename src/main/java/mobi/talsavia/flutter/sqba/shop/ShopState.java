/*
 * Holds the shop settings that ShopManager hands to the purchase resolver. The defaults let each
 * getter return a value before any setter runs.
 */
package mobi.talsavia.flutter.sqba.shop;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ShopState {

    private String userId = "";
    private List<String> shopItems = Collections.emptyList();
    private List<String> shopSubs = Collections.emptyList();
    private String existingSubscription = null;
    private Map<String, Integer> dollarEquivalent = new HashMap<>();

    public String getUserId() {
        // A null user id, whether set or never replaced, comes back as an empty string.
        return userId == null ? "" : userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getShopItems() {
        return shopItems;
    }

    public void setShopItems(List<String> shopItems) {
        this.shopItems = shopItems;
    }

    public List<String> getShopSubs() {
        return shopSubs;
    }

    public void setShopSubs(List<String> shopSubs) {
        this.shopSubs = shopSubs;
    }

    public String getExistingSubscription() {
        return existingSubscription;
    }

    public void setExistingSubscription(String existingSubscription) {
        this.existingSubscription = existingSubscription;
    }

    public Integer getDollarEquivalent(String skuId) {
        // A SKU missing from the map yields 0: with {"a"=5}, "a" gives 5 and "b" gives 0.
        return dollarEquivalent.containsKey(skuId) ? dollarEquivalent.get(skuId) : 0;
    }

    public void setDollarEquivalent(Map<String, Integer> dollarEquivalent) {
        this.dollarEquivalent = dollarEquivalent;
    }
}
