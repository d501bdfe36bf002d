/*
 * Runs the app once as a JUnit test under Robolectric and drives it, as the Dart side would,
 * through a sequence of calls. The sequence covers registration, the config file and version
 * calls, the privacy agreement, shop setup and prices, a purchase, the subscription check,
 * analytics and an unknown method. Each step prints one line with a "[start]" prefix to standard
 * output. It asserts nothing. call waits for each reply, while send prints the reply as it stands
 * at once.
 */
package mobi.talsavia.pep_metrics_flutter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): starts the app under Robolectric and, as the Dart side, sends a
 * short sequence of calls, printing each reply. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private AppHarness host;

    @Test
    public void start() throws Exception {
        host = new AppHarness();
        host.store.addProduct("coins_100", "inapp", "$0.99");
        host.store.addProduct("vip_month", "subs", "$4.99");
        // The finally block stops the server even when a step throws.
        try {
            host.start();
            // If no registration arrives within the wait, get(0) below throws and the run ends.
            AppHarness.waitFor(() -> !host.server.getRegistrations().isEmpty());
            print("first-run registration", host.server.getRegistrations().size() + " received, url scheme "
                    + new String(host.server.getRegistrations().get(0).get("url_scheme")));

            Reply path = call("getPathByFileName", Map.of("fileName", "config.json"));
            // A null result means no path came back, so the file contents are printed only when
            // there is one.
            if (path.getResult() != null) {
                print("  content", new String(Files.readAllBytes(Paths.get((String) path.getResult()))).trim());
            }
            call("getFilesVersion", null);
            call("isLatestVersion", null);
            call("sendPrivacyAgreement", Map.of("userId", "player-1", "countryCode", "DE"));

            send("setUserId", Map.of("userId", "player-1"));
            send("setShopItems", Arrays.asList("coins_100"));
            send("setShopSubs", Arrays.asList("vip_month"));
            Map<String, Integer> dollars = new HashMap<>();
            dollars.put("coins_100", 1);
            dollars.put("vip_month", 5);
            send("setDollarEquivalent", dollars);
            send("postInit", null);
            // This waits for the price update to reach Dart before buying.
            AppHarness.waitFor(() -> !host.received().isEmpty());
            print("Dart received", host.received().toString());

            Reply buy = host.send("buyShopItem", Map.of("iapName", "coins_100"));
            // The store's purchase screen result goes back to the activity, and then the buy reply
            // is awaited.
            host.finishPurchaseScreen();
            AppHarness.waitFor(buy::isDone);
            print("buyShopItem coins_100", buy.toString());
            call("checkForSubscription", null);
            Map<String, Object> params = new HashMap<>();
            params.put("level", 3);
            send("reportEvent", Map.of("event", "level_up", "params", params));
            send("sendUserIdMetric", Map.of("userId", "player-1"));
            call("someOtherMethod", null);
            // After all the calls, only the AppMetrica and Facebook app-event lines are picked out
            // of the collected logs.
            for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
                if (log.tag.equals("AppMetrica") || log.tag.equals("FacebookSDK.AppEvents")) {
                    print(log.tag, log.msg);
                }
            }
        } finally {
            host.stop();
        }
    }

    private Reply call(String method, Object arguments) {
        Reply reply = host.call(method, arguments);
        // The label is the method name followed by its arguments, or the name alone when the
        // arguments are null.
        print(method + " " + (arguments == null ? "" : arguments), reply.toString());
        return reply;
    }

    /** For the methods that send no reply. */
    private void send(String method, Object arguments) {
        // The reply is printed right after invokeMethod returns, so it reads "(no reply)" unless
        // the handler had already answered.
        print(method + " " + (arguments == null ? "" : arguments), host.send(method, arguments).toString());
    }

    private static void print(String what, String reply) {
        System.out.println("[start] " + what + " -> " + reply);
    }
}
