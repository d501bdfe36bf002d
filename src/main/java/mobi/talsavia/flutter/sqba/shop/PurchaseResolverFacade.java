/*
 * Connects an AndroidPurchaseResolver to values and callbacks supplied through a Builder, acting
 * as both its data supplier and its observer. Resolver calls from outside are forwarded unchanged,
 * supplier methods read the optional providers and fall back to empty, zero or null defaults, and
 * observer events end at the CancelableCallback. New and restored purchases both go to
 * SqbaHelper.checkBilling, and only a true result leads to analytics and
 * purchaseCallback.onSuccess, while a false result or a failure becomes onFail. The Builder is the
 * only way to create an instance, and build returns it typed as a plain PurchaseResolver.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torromex.sqba.common.Action;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.analytics.AnalyticsManager;
import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.function.CancelableCallback;
import mobi.talsavia.flutter.sqba.function.Function;
import mobi.talsavia.flutter.sqba.function.Provider;
import mobi.talsavia.flutter.sqba.internal.Purchase;

public class PurchaseResolverFacade implements PurchaseResolver, PurchaseResolverDataSupplier, PurchaseObserver {

    private static final String LOG_TAG = PurchaseResolverFacade.class.getSimpleName();
    private AndroidPurchaseResolver purchaseResolver;
    private SqbaHelper sqbaHelper;
    private CancelableCallback<Void> purchaseCallback;
    private Provider<String> playerIdProvider;
    private Provider<String> existingSubscriptionProvider;
    private Provider<List<String>> shopItemProvider;
    private Provider<List<String>> shopSubsProvider;
    private Function<String, Integer> dollarEquivalentProvider;
    private Action<List<ShopItem>> inappUpdateListener;


    /**
     * The resolver is created before the provider fields are set; its constructor reads the
     * supplier only from inside the asynchronous setup callback, not directly.
     */
    private PurchaseResolverFacade(Builder builder){
        purchaseResolver = new AndroidPurchaseResolver(builder.activity, this, this);
        sqbaHelper = builder.sqbaHelper;
        purchaseCallback = builder.purchaseCallback;
        playerIdProvider = builder.playerIdProvider;
        shopItemProvider = builder.shopItemProvider;
        shopSubsProvider = builder.shopSubsProvider;
        dollarEquivalentProvider = builder.dollarEquivalentProvider;
        existingSubscriptionProvider = builder.existingSubscriptionProvider;
        inappUpdateListener = builder.inappUpdateListener;
    }

    @Override
    public void requestPurchase(String iapName) {
        purchaseResolver.requestPurchase(iapName);
    }

    @Override
    public void checkForSubscription(Action<String> complete) {
        purchaseResolver.checkForSubscription(complete);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return purchaseResolver.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        purchaseResolver.onDestroy();
    }

    @Override
    public String getPlayerId() {
        // Without a provider the player id is an empty string, and that string also goes into
        // every purchase payload.
        return playerIdProvider != null ? playerIdProvider.get() : "";
    }

    @Override
    public List<String> getShopItems() {
        return shopItemProvider != null ? shopItemProvider.get() : Collections.emptyList();
    }

    @Override
    public List<String> getShopSubs() {
        return shopSubsProvider != null ? shopSubsProvider.get() : Collections.emptyList();
    }

    @Override
    public int getDollarEquivalentBySku(String sku) {
        // 0 when no provider is set; the value is passed on to the observer calls, to analytics
        // and to checkBilling.
        return dollarEquivalentProvider != null ? dollarEquivalentProvider.apply(sku) : 0;
    }

    @Override
    public String getExistingSubscription() {
        // null means no current subscription, so requestPurchase passes no list for it.
        return existingSubscriptionProvider != null ? existingSubscriptionProvider.get() : null;
    }


    @Override
    public void onInAppUpdate(List<ShopItem> shopItems) {
        // Without a listener the refreshed price list is dropped.
        if (inappUpdateListener != null){
            inappUpdateListener.invoke(shopItems);
        }
    }

    @Override
    public void inAppComplete(Purchase purchase, int dollarEquivalent, String playerId) {
        // New and restored purchases take the same path, so a consumable restored at startup can
        // also fire purchaseCallback.onSuccess.
        checkBilling(purchase, dollarEquivalent, playerId);
    }

    @Override
    public void oldInAppComplete(Purchase purchase, int dollarEquivalent, String playerId) {
        checkBilling(purchase, dollarEquivalent, playerId);
    }

    @Override
    public void inAppError(String item, Throwable throwable) {
        // Only the message carries over into the new Exception, so the cause is lost, and for a
        // false billing result the message is null.
        Log.e(LOG_TAG, String.format(Locale.ENGLISH,"%s error purchase", item));
        if (purchaseCallback != null) {
            purchaseCallback.onFail(new Exception(throwable.getMessage()));
        }
    }

    @Override
    public void inAppCanceled(String iapName) {
        Log.i(LOG_TAG, String.format(Locale.ENGLISH, "%s purchase cancelled", iapName));
        if (purchaseCallback != null) {
            purchaseCallback.onCancel();
        }
    }

    /**
     * sqbaHelper is used with no null check, so it must be set with withSqbaHelper before any
     * purchase completes. A true result sends metrics with the purchase JSON and signature and
     * signals success; false or onFail becomes inAppError for the SKU.
     */
    private void checkBilling(Purchase purchase, final int dollarEquivalent, String playerId) {
        sqbaHelper.checkBilling(purchase, dollarEquivalent, playerId, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    notifyMetrics(purchase.getOriginalJson(), purchase.getSignature(), dollarEquivalent);
                    if (purchaseCallback != null) {
                        purchaseCallback.onSuccess(null);
                    }
                } else {
                    inAppError(purchase.getSku(), new Throwable());
                }

            }

            @Override
            public void onFail(Exception e) {
                inAppError(purchase.getSku(), e);
            }

        });
    }

    /**
     * price is the dollar equivalent, passed unchanged to both AnalyticsManager calls.
     */
    private void notifyMetrics(String body, String signature, int price) {
        AnalyticsManager.getInstance().sendPurchaseInYaMetric(body, signature,price);
        AnalyticsManager.getInstance().sendPurchaseInFbMetric(price);
    }


    /**
     * Only the activity is required; each other field may stay null and is then covered by the
     * facade's defaults or null checks, except sqbaHelper.
     */
    public static class Builder{

        Activity activity;
        SqbaHelper sqbaHelper;
        CancelableCallback<Void> purchaseCallback;
        Provider<String> playerIdProvider;
        Provider<String> existingSubscriptionProvider;
        Provider<List<String>> shopItemProvider;
        Provider<List<String>> shopSubsProvider;
        Function<String, Integer> dollarEquivalentProvider;
        Action<List<ShopItem>> inappUpdateListener;

        public Builder(Activity activity){
            this.activity = activity;
        }

        public Builder withSqbaHelper(SqbaHelper helper){
            this.sqbaHelper = helper;
            return this;
        }

        public Builder withPurchaseCallback(CancelableCallback<Void> callback){
            this.purchaseCallback = callback;
            return this;
        }

        public Builder withPlayerIdProvider(Provider<String> provider){
            this.playerIdProvider = provider;
            return this;
        }

        public Builder withShopItemProvider(Provider<List<String>> provider){
            this.shopItemProvider = provider;
            return this;
        }

        public Builder withShopSubsProvider(Provider<List<String>> provider){
            this.shopSubsProvider = provider;
            return this;
        }

        public Builder withDollarEquivalentProvider(Function<String, Integer> provider){
            this.dollarEquivalentProvider = provider;
            return this;
        }

        public Builder withExistingSubscriptionProvider(Provider<String> provider){
            this.existingSubscriptionProvider = provider;
            return this;
        }

        public Builder withInappUpdateListener(Action<List<ShopItem>> action){
            this.inappUpdateListener = action;
            return this;
        }

        /**
         * Building the facade also starts billing setup, because the resolver connects in its own
         * constructor.
         */
        public PurchaseResolver build(){
            return new PurchaseResolverFacade(this);
        }


    }
}
