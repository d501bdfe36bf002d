/*
 * Keeps the shop settings (user id, product id lists, existing subscription, per-SKU dollar
 * values) in a ShopState, then postInit builds the purchase resolver around them. The resolver
 * reads the settings through getter references on that one state object, so setter calls made
 * after postInit are still seen. buyShopItem stores a per-purchase callback, and the resolver
 * reports back through one wrapper that forwards each outcome to it. Lifecycle calls pass to the
 * resolver only once it exists.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.app.Activity;
import android.content.Intent;

import com.torromex.sqba.common.Action;

import java.util.List;
import java.util.Map;

import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.function.CancelableCallback;

/**
 * Class to manage shop and purchases in application.
 * Simply:
 * 1. init manager
 * 2. set data to state
 * 3. post init
 */
public class ShopManager {

    private SqbaHelper sqbaHelper;

    /**
     * The resolver reads this object through method references, so replacing the instance after
     * postInit would leave the resolver reading the old one.
     */
    private ShopState state = new ShopState();

    private PurchaseResolver purchaseResolver;

    /**
     * Passed by value when postInit builds the resolver, so it must be set before postInit to
     * reach it.
     */
    private Action<List<ShopItem>> inappUpdateListener;

    private CancelableCallback<Void> purchaseCallback;

    public ShopManager(SqbaHelper helper) {
        this.sqbaHelper = helper;
    }

    /**
     * Init shop components. Should be called after settings state properties (setUserId, setShopItems, etc)
     * @param activity activity in which purchase will be shown
     */
    public void postInit(Activity activity) {
        // Each provider is a method reference, so the resolver gets the current state value
        // whenever it calls one, not a snapshot.
        purchaseResolver = new PurchaseResolverFacade.Builder(activity)
                .withSqbaHelper(sqbaHelper)
                .withPlayerIdProvider(state::getUserId)
                .withShopItemProvider(state::getShopItems)
                .withShopSubsProvider(state::getShopSubs)
                .withExistingSubscriptionProvider(state::getExistingSubscription)
                .withDollarEquivalentProvider(state::getDollarEquivalent)
                .withInappUpdateListener(inappUpdateListener)
                .withPurchaseCallback(onPurchaseCallback())
                .build();
    }

    public void setUserId(String userId) {
        state.setUserId(userId);
    }

    public void setShopItems(List<String> shopItems) {
        state.setShopItems(shopItems);
    }

    public void setShopSubs(List<String> shopSubs) {
        state.setShopSubs(shopSubs);
    }

    public void setExistingSubscription(String existingSubscription) {
        state.setExistingSubscription(existingSubscription);
    }

    public void setDollarEquivalent(Map<String, Integer> dollarEquivalent) {
        state.setDollarEquivalent(dollarEquivalent);
    }

    public void setInappUpdateListener(Action<List<ShopItem>> inappUpdateListener) {
        this.inappUpdateListener = inappUpdateListener;
    }

    public void buyShopItem(String skuId) {
        buyShopItem(skuId, null);
    }

    public void buyShopItem(String skuId, CancelableCallback<Void> callback) {
        // Replaces any callback still waiting, so only the caller of the latest buyShopItem
        // receives the next outcome.
        this.purchaseCallback = callback;
        // purchaseResolver is assigned only in postInit, which therefore has to run first.
        purchaseResolver.requestPurchase(skuId);
    }

    public void checkForSubscription(Action<String> callback) {
        if(purchaseResolver != null)
            purchaseResolver.checkForSubscription(callback);
    }

    /**
     * Returns false before postInit, telling the caller the result was not handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseResolver != null && purchaseResolver.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        if(purchaseResolver != null)
            purchaseResolver.onDestroy();
    }

    /**
     * The resolver gets this wrapper once, in postInit. Each branch forwards to the stored caller
     * callback and then clears it, so every purchase outcome is delivered at most once and a later
     * report with nothing pending is ignored.
     */
    private CancelableCallback<Void> onPurchaseCallback() {
        return new CancelableCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if(purchaseCallback != null) {
                    purchaseCallback.onSuccess(null);
                    purchaseCallback = null;
                }
            }

            @Override
            public void onFail(Exception e) {
                if(purchaseCallback != null) {
                    purchaseCallback.onFail(e);
                    purchaseCallback = null;
                }
            }

            @Override
            public void onCancel() {
                if(purchaseCallback != null) {
                    purchaseCallback.onCancel();
                    purchaseCallback = null;
                }
            }
        };
    }
}
