/*
 * Connects a Flutter method channel to native config, shop and analytics code. registerWith
 * creates the channel and the plugin, then attaches the plugin both as the call handler and as an
 * activity-result listener. The constructor builds one SqbaHelper and hands that same instance to
 * both ConfigLoader and ShopManager. onMethodCall maps each incoming method name to a private
 * handler. Data also flows the other way: when the shop manager reports item updates,
 * onInappUpdate turns them into a name-to-price map and calls "onUpdatePrices" on the Dart side.
 */
package mobi.talsavia.flutter.plugins.sqba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.yandex.metrica.YandexMetrica;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.talsavia.flutter.sqba.ConfigLoader;
import mobi.talsavia.flutter.sqba.SqbaHelper;
import mobi.talsavia.flutter.sqba.analytics.AnalyticsManager;
import mobi.talsavia.flutter.sqba.function.Callback;
import mobi.talsavia.flutter.sqba.function.CancelableCallback;
import mobi.talsavia.flutter.sqba.shop.ShopItem;
import mobi.talsavia.flutter.sqba.shop.ShopManager;

import static mobi.talsavia.flutter.plugins.sqba.Methods.*;

public class FlutterSqbaPlugin implements MethodCallHandler, ActivityResultListener {
    /**
     * The Dart side must open a channel under exactly this name, or its calls never reach this
     * handler.
     */
    private static final String METHOD_CHANNEL_NAME = "plugins.flutter.talsavia.mobi/sqba";
    /**
     * Kept for the plugin's lifetime: replies to asynchronous config lookups are posted to its UI
     * thread, postInit passes it to the shop manager, and the Facebook logger is built from it.
     */
    private Activity activity;
    private MethodChannel channel;
    /**
     * The same instance is passed to configLoader and shopManager in the constructor, so both work
     * on one helper.
     */
    private SqbaHelper sqbaHelper;
    private ConfigLoader configLoader;
    private ShopManager shopManager;


    /** Plugin registration. */
    public static void registerWith(Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), METHOD_CHANNEL_NAME);
        FlutterSqbaPlugin plugin = new FlutterSqbaPlugin(registrar.activity(), channel);
        channel.setMethodCallHandler(plugin);
        // Without this registration, onActivityResult is never invoked and activity results never
        // reach the shop manager.
        registrar.addActivityResultListener(plugin);
    }

    /**
     * Order matters: AnalyticsManager is initialised before sendUserIdMetric can call getInstance,
     * and sqbaHelper must exist before the two objects that take it are built.
     */
    public FlutterSqbaPlugin(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
        AnalyticsManager.init(activity.getApplication());
        this.sqbaHelper = new SqbaHelper(activity);
        this.configLoader = new ConfigLoader(activity, sqbaHelper);
        this.shopManager = new ShopManager(sqbaHelper);
        // From here on, each item update the shop manager reports is forwarded to Dart through
        // onInappUpdate.
        shopManager.setInappUpdateListener(this::onInappUpdate);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Java switches on strings with equals, so each case label must match the Dart method name
        // exactly, including case.
        switch (call.method) {
            case GET_PATH_BY_FILENAME:
                getPathByFileName(call, result);
                break;
            case REMOVE_FILE_CONFIG:
                removeFileConfig(call, result);
                break;
            case SEND_PRIVACY_AGREEMENT:
                sendPrivacyAgreement(call, result);
                break;
            case GET_SERVER_TIME_UPDATE_VERSION:
                getServerTimeUpdateVersion(call, result);
                break;
            case IS_LATEST_VERSION:
                isLatestVersion(call, result);
                break;
            case IS_RATE_ENABLED:
                isRateEnabled(call, result);
                break;
            case IS_FORCE_UPDATE_NEEDED:
                isForceUpdateNeeded(call, result);
                break;
            case IS_PRODUCTION_MODE:
                isProductionMode(call, result);
                break;
            case IS_USING_LOCAL_FILES:
                isUsingLocalFiles(call, result);
                break;
            case GET_RATE_RESET_DATE:
                getRateResetDate(call, result);
                break;
            case GET_FILES_VERSION:
                getFilesVersion(call, result);
                break;
            case POST_INIT:
                postInit();
                break;
            case BUY_SHOP_ITEM:
                buyShopItem(call, result);
                break;
            case CHECK_FOR_SUBSCRIPTION:
                checkForSubscription(call, result);
                break;
            case SET_USER_ID:
                setUserId(call, result);
                break;
            case SEND_USER_ID_METRIC:
                sendUserIdMetric(call, result);
                break;
            case SET_SHOP_ITEMS:
                setShopItems(call, result);
                break;
            case SET_SHOP_SUBS:
                setShopSubs(call, result);
                break;
            case SET_EXISTING_SUBSCRIPTION:
                setExistingSubscription(call, result);
                break;
            case SET_DOLLAR_EQUIVALENT:
                setDollarEquivalent(call, result);
                break;
            case REPORT_EVENT:
                reportEvent(call, result);
                break;
            // Any name not listed here gets notImplemented, which the Flutter side reports as a
            // missing plugin implementation.
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return shopManager.onActivityResult(requestCode, resultCode, data);
    }

    private void getPathByFileName(MethodCall call, Result result) {
        // A missing key is answered at once with error code "Null", and configLoader is not
        // called.
        if (!call.hasArgument("fileName")) {
            result.error("Null", "fileName cannot be null", null);
            return;
        }
        configLoader.getPathByFileName((String) call.argument("fileName"), new Callback<String>() {
            @Override
            public void onSuccess(String path) {
                // The callback can fire off the UI thread, so the reply is posted back to it;
                // Flutter expects results on the platform thread.
                activity.runOnUiThread(() -> result.success(path));
            }

            @Override
            public void onFail(Exception e) {
                // The error code is empty and only the exception message reaches Dart.
                activity.runOnUiThread(() -> result.error("", e.getMessage(), null));

            }
        });
    }

    private void removeFileConfig(MethodCall call, Result result) {
        if (!call.hasArgument("fileName")) {
            result.error("Null", "fileName cannot be null", null);
            return;
        }
        result.success(configLoader.removeFileConfig((String) call.argument("fileName")));
    }

    private void sendPrivacyAgreement(MethodCall call, Result result) {
        String userId = call.argument("userId");
        String countryCode = call.argument("countryCode");
        // Both outcomes end as a successful reply: true on success and false on failure. The error
        // code is dropped, so Dart never receives an error from this call.
        sqbaHelper.sendPrivacyAgreement(userId, countryCode, () -> result.success(true),
                errorCode -> result.success(false));
    }

    private void getServerTimeUpdateVersion(MethodCall call, Result result) {
        result.success(sqbaHelper.getServerTimeUpdateVersion());
    }

    private void isLatestVersion(MethodCall call, Result result) {
        result.success(sqbaHelper.isLatestVersion());
    }

    private void isRateEnabled(MethodCall call, Result result) {
        result.success(sqbaHelper.isRateEnabled());
    }

    private void isForceUpdateNeeded(MethodCall call, Result result) {
        result.success(sqbaHelper.isForceUpdateNeeded());
    }

    private void isProductionMode(MethodCall call, Result result) {
        result.success(sqbaHelper.isProductionMode());
    }

    private void isUsingLocalFiles(MethodCall call, Result result) {
        result.success(sqbaHelper.isUsingLocalFiles());
    }

    private void getRateResetDate(MethodCall call, Result result) {
        result.success(sqbaHelper.getRateResetDate());
    }

    private void getFilesVersion(MethodCall call, Result result) {
        result.success(sqbaHelper.getFilesVersion());
    }

    private void setUserId(MethodCall call, Result result) {
        // If the key is absent, the shop manager is not called.
        if(call.hasArgument("userId"))
            shopManager.setUserId((String) call.argument("userId"));
    }

    private void sendUserIdMetric(MethodCall call, Result result) {
        if(call.hasArgument("userId")){
            // Works only because the constructor has already called AnalyticsManager.init.
            AnalyticsManager.getInstance().savePlayerId((String) call.argument("userId"));
        }
    }

    private void setShopItems(MethodCall call, Result result) {
        // The arguments are cast unchecked; a payload that is not a list of sku strings fails
        // inside the shop manager, not here.
        shopManager.setShopItems((List<String>) call.arguments());
    }

    private void setShopSubs(MethodCall call, Result result) {
        // Same unchecked cast as setShopItems: the arguments are expected to be a list of strings.
        shopManager.setShopSubs((List<String>) call.arguments());
    }

    public void setExistingSubscription(MethodCall call, Result result) {
        // If the key is absent, argument returns null and that null is passed through unchanged.
        shopManager.setExistingSubscription((String) call.argument("existingSubscription"));
    }

    public void setDollarEquivalent(MethodCall call, Result result) {
        // Expects the whole argument object to be a map from string keys to integer values; the
        // cast is not checked here.
        shopManager.setDollarEquivalent((Map<String, Integer>)call.arguments());
    }

    private void postInit() {
        // The activity reaches the shop manager only when Dart sends postInit, not at construction
        // time.
        shopManager.postInit(activity);
    }

    private void buyShopItem(MethodCall call, Result result) {
        if (!call.hasArgument("iapName")) {
            result.error("Null", "iapName cannot be null", null);
            return;
        }
        // Three outcomes are mapped: a purchase gives true, a cancel gives false, and a failure
        // gives an error with code "buyShopItem" and the exception's message.
        shopManager.buyShopItem((String) call.argument("iapName"), new CancelableCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                result.success(true);
            }

            @Override
            public void onCancel() {
                result.success(false);
            }

            @Override
            public void onFail(Exception e) {
                result.error("buyShopItem", e.getMessage(), null);
            }
        });
    }

    private void checkForSubscription(MethodCall call, Result result) {
        // Whatever value the shop manager hands to the callback is sent straight back as the
        // reply.
        shopManager.checkForSubscription(result::success);
    }

    private void onInappUpdate(List<ShopItem> iaps) {
        // Keyed by item name, so if two items share a name the later one's price wins; for
        // example, items ("gold","1.99") then ("gold","2.99") send {"gold":"2.99"}.
        Map<String, String> iapItems = new HashMap<>();
        for (ShopItem iap : iaps) {
            iapItems.put(iap.getIapName(), iap.getPrice());
        }
        // Sent with no reply callback, so any answer from Dart is ignored.
        channel.invokeMethod("onUpdatePrices", iapItems);
    }

    private void reportEvent(MethodCall call, Result result) {
        // Either value is null when its key is absent; both are passed on to each reporter.
        String event = (String) call.argument("event");
        // The same event is reported to AppMetrica first and then to the Facebook logger.
        Map<String, Object> params = call.argument("params");
        reportAppMetricaEvent(event, params);
        reportFacebookEvent(event, params);
    }

    private void reportFacebookEvent(String event, Map<String, Object> params) {
        // A new logger is created on every event, bound to the stored activity.
        AppEventsLogger facebookLogger = AppEventsLogger.newLogger(activity);
        if(params != null) {
            Bundle bundle = new Bundle();
            for(Map.Entry<String, Object> param : params.entrySet())
                bundle.putString(param.getKey(), String.valueOf(param.getValue()));
            facebookLogger.logEvent(event, bundle);
        } else facebookLogger.logEvent(event);
    }

    private void reportAppMetricaEvent(String event, Map<String, Object> params) {
        YandexMetrica.reportEvent(event, params);
    }
}
