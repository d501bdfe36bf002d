/*
 * Tests the shop calls against the billing service the harness binds and against the sqba server.
 * Before start, the store is given one in-app product and one subscription. Most tests send the
 * shop setters and postInit, then wait for the onUpdatePrices call to Dart before they buy or
 * query. The last test calls SqbaHelper directly to check that the server's answer decides whether
 * a purchase counts as paid.
 */
package mobi.talsavia.pep_metrics_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import io.flutter.plugin.common.MethodCall;
import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.internal.Purchase;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shop setup and prices, buying, and the owned subscription. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private AppHarness host;

    @Before
    public void setUp() throws IOException {
        host = new AppHarness();
        host.store.addProduct("coins_100", "inapp", "$0.99");
        host.store.addProduct("vip_month", "subs", "$4.99");
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The setters and postInit, as the Dart side sends them. */
    private void setUpShop() {
        // These are sent without waiting for replies. The price update that reaches Dart is what
        // shows postInit has run.
        host.send("setUserId", Map.of("userId", "player-1"));
        host.send("setShopItems", Arrays.asList("coins_100"));
        host.send("setShopSubs", Arrays.asList("vip_month"));
        host.send("setDollarEquivalent", Map.of("coins_100", 1, "vip_month", 5));
        host.send("postInit", null);
    }

    private void assertPricesReceived() {
        // Prices arrive asynchronously, so this polls until some call reaches Dart. The first such
        // call must be onUpdatePrices, carrying both skus' prices exactly as the store lists them.
        AppHarness.waitFor(() -> !host.received().isEmpty());
        MethodCall update = host.received().get(0);
        assertEquals("onUpdatePrices", update.method);
        assertEquals(Map.of("coins_100", "$0.99", "vip_month", "$4.99"), update.arguments);
    }

    /** A purchase of coins_100 carrying the developer payload the app sent for it. */
    private static String purchaseJson() throws JSONException {
        // The payload holds the player id sent by setUserId and the ANDROID_ID the harness writes
        // into settings.
        String payload = new JSONObject().put("player_id", "player-1").put("UUID", AppHarness.ANDROID_ID).toString();
        return new JSONObject().put("productId", "coins_100").put("purchaseToken", "token-1")
                .put("developerPayload", payload).toString();
    }

    private Reply buyThroughThePurchaseScreen() {
        // This uses send rather than call, because the reply comes only after finishPurchaseScreen
        // hands the store's result back to the activity.
        Reply buy = host.send("buyShopItem", Map.of("iapName", "coins_100"));
        host.finishPurchaseScreen();
        AppHarness.waitFor(buy::isDone);
        return buy;
    }

    @Test
    public void postInitSendsTheCatalogPricesToDart() {
        setUpShop();
        assertPricesReceived();
    }

    @Test
    public void unpaidPurchaseScreenGivesFalse() {
        setUpShop();
        assertPricesReceived();
        // No purchase was handed back to the store, so the buy is expected to answer false rather
        // than an error.
        assertEquals(false, buyThroughThePurchaseScreen().getResult());
    }

    @Test
    public void purchaseWithASignatureTheKeyCantVerifyIsAnError() throws JSONException {
        setUpShop();
        assertPricesReceived();
        // The store returns a purchase with a fixed signature that the app's key cannot verify.
        // The failure comes back as an error whose code is the method name.
        host.store.handBackPurchase(purchaseJson(), "c2lnbmF0dXJl");
        assertEquals("buyShopItem", buyThroughThePurchaseScreen().getErrorCode());
    }

    @Test
    public void buyWithoutIapNameIsTheNullError() {
        setUpShop();
        // An empty map has no iapName, so the reply is the "Null" error.
        assertEquals("Null", host.call("buyShopItem", Map.of()).getErrorCode());
    }

    @Test
    public void checkForSubscriptionIsNullWhenNoneIsOwned() {
        setUpShop();
        assertPricesReceived();
        Reply subscription = host.call("checkForSubscription", null);
        // isDone is checked separately because call also returns after a timeout, and an
        // unanswered reply has a null result too.
        assertTrue(subscription.isDone());
        assertNull(subscription.getResult());
    }

    @Test
    public void unavailableServiceMakesTheResolverReconnect() {
        // The store answers with code 2 first. The test waits until the app unbinds a connection
        // and checks that no prices reached Dart. Once the store answers 0, the prices must
        // arrive, which needs the app to connect again.
        host.store.setResponseCode(2);
        setUpShop();
        AppHarness.waitFor(() -> !shadowOf(host.app).getUnboundServiceConnections().isEmpty());
        assertTrue(host.received().isEmpty());
        host.store.setResponseCode(0);
        assertPricesReceived();
    }

    @Test
    public void sqbaServerDecidesWhetherAPurchaseIsPaid() throws JSONException {
        // The purchase is built directly, not through the purchase screen, so only the server's
        // verdict decides. It is false by default and true after setBillingVerified.
        Purchase purchase = new Purchase("inapp", purchaseJson(), "c2lnbmF0dXJl");
        SqbaHelper sqbaHelper = new SqbaHelper(host.activity);
        assertEquals(false, checkBilling(sqbaHelper, purchase));
        host.server.setBillingVerified(true);
        assertEquals(true, checkBilling(sqbaHelper, purchase));
    }

    private static Object checkBilling(SqbaHelper sqbaHelper, Purchase purchase) {
        Object[] verified = new Object[1];
        // Either callback fills the one slot. An exception from onFail is returned as it is, so
        // comparing it with a Boolean fails and shows the error.
        sqbaHelper.checkBilling(purchase, 1, "player-1", new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                verified[0] = result;
            }

            @Override
            public void onFail(Exception error) {
                verified[0] = error;
            }
        });
        // If neither callback fires within ten seconds, the slot stays empty and null is returned.
        AppHarness.waitFor(() -> verified[0] != null);
        return verified[0];
    }
}
