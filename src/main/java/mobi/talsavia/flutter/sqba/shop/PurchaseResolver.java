/*
 * Operations a shop screen calls: start a purchase, check owned subscriptions, forward activity
 * results and release billing.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.content.Intent;

import com.torromex.sqba.common.Action;

public interface PurchaseResolver {

    void requestPurchase(final String iapName);

    void checkForSubscription(final Action<String> complete);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
