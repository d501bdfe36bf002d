/*
 * Sends analytics to YandexMetrica and Facebook App Events through a process-wide instance that
 * init must create before getInstance is used. The constructor activates YandexMetrica only when a
 * yandex_metrika_api_key string resource exists. The other methods report the player id,
 * post-install events and purchases, the last both as plain events and as a revenue record with
 * its receipt.
 */
package mobi.talsavia.flutter.sqba.analytics;

import android.app.Application;
import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import mobi.talsavia.flutter.sqba.internal.Purchase;

public class AnalyticsManager {

    /**
     * Null until init runs; each init call replaces it with a new instance.
     */
    private static AnalyticsManager INSTANCE;
    private Context context;

    public static void init(Application context) {
        AnalyticsManager.INSTANCE = new AnalyticsManager(context);
    }

    public static AnalyticsManager getInstance() {
        return AnalyticsManager.INSTANCE;
    }

    private AnalyticsManager(Application context) {
        this.context = context;

        int apiKeyResId = context.getResources()
                .getIdentifier("yandex_metrika_api_key", "string", this.context.getPackageName());

        // getIdentifier returns 0 when the resource is absent, so without a key YandexMetrica is
        // neither activated nor set to track activities.
        if (apiKeyResId > 0) {
            YandexMetrica.activate(context, YandexMetricaConfig
                    .newConfigBuilder(this.context.getString(apiKeyResId))
                    .build());
            YandexMetrica.enableActivityAutoTracking(context);
        }

    }


    public void savePlayerId(String playerId) {
        // A null playerId becomes the string "null" through the %s format.
        String userId = String.format("%s", playerId);
        YandexMetrica.setUserProfileID(userId);
    }

    public void sendPostInstall(String postInstall) {
        if (postInstall != null && !postInstall.isEmpty()) {
            // The id is parsed as a long and its sign dropped, e.g. "-42" is sent as "42";
            // non-numeric text throws NumberFormatException.
            String postInstallId = String.valueOf(Math.abs(Long.parseLong(postInstall)));

            Map<String, Object> params = new HashMap<>();

            params.put("player_id", postInstallId);
            YandexMetrica.reportEvent("Post install", params);
        }
    }

    public void sendPurchaseInFbMetric(float amount) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logPurchase(new BigDecimal(amount), Currency.getInstance("USD"));
    }

    public void sendPurchaseInYaMetric(String purchaseData, String signature, float amount) {
        Map<String, Object> params = new HashMap<>();

        params.put("response_data", purchaseData);
        params.put("signature", signature);
        params.put("amount", amount);
        YandexMetrica.reportEvent("purchase", params);
    }

    public void handlePurchase(Purchase purchase, int hardPrice) {
        Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
                .withData(purchase.getOriginalJson())
                .withSignature(purchase.getSignature())
                .build();

        // The price is given in micros, so a hardPrice of 5 is sent as 5,000,000 micros, that is 5
        // USD, with the purchase's receipt attached.
        YandexMetrica.reportRevenue(
                Revenue.newBuilderWithMicros(
                        hardPrice * 1_000_000,
                        Currency.getInstance("USD"))
                        .withProductID(purchase.getSku())
                        .withQuantity(1)
                        .withReceipt(receipt)
                        .withPayload("{\"source\":\"Google Play\"}")
                        .build());
    }
}
