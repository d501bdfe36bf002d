package mobi.talsavia.pep_metrics_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import io.flutter.plugin.common.MethodCall;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import standin.PlayBillingStore;
import standin.SqbaServer;

/**
 * The host's part, as Android and the Dart side play it here: the sqba server stand-in on
 * loopback, the Play billing stand-in behind the billing bind intent, Facebook's init provider,
 * MainActivity, and calls on the plugin's channel.
 */
public final class AppHarness {
    /**
     * Must match the plugin's channel name. DartExecutor answers notImplemented on a channel that
     * has no handler.
     */
    public static final String CHANNEL = "plugins.flutter.talsavia.mobi/sqba";
    /**
     * Put into the secure settings below. ShopTest expects it as the UUID in the purchase's
     * developer payload.
     */
    public static final String ANDROID_ID = "5f2c9e0a7b41d3e8";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SqbaServer server;
    /**
     * Declared after app, which it needs, because field initializers run in textual order.
     */
    public final PlayBillingStore store = new PlayBillingStore(app);
    public MainActivity activity;

    public AppHarness() throws IOException {
        // Started before start(), so the app's first-run requests find it listening. stop() shuts
        // it down.
        server = new SqbaServer(app.getString(R.string.sqba_server_url), new File("stubs/sqba-bundle")).start();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Android grants the manifest's INTERNET permission at install; Facebook's SDK logs its
        // app events.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // Every device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Set up ahead of start(), since Android creates declared content providers before any
        // activity.
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
    }

    /** Android creates MainActivity, which starts the engine and registers the plugins. */
    public MainActivity start() {
        // A second call builds a new activity and engine while the app's stored files stay, and
        // the tests use this as a restart.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Calls the method as the Dart side would; the reply may come later, or never. */
    public Reply send(String method, Object arguments) {
        // The handler runs on this thread, so the reply is done on return only if it answered
        // before returning.
        return activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, method, arguments);
    }

    /** Calls the method and waits for its reply. */
    public Reply call(String method, Object arguments) {
        Reply reply = send(method, arguments);
        // After ten seconds without an answer, this returns the reply still not done, and its
        // getters give null.
        waitFor(reply::isDone);
        return reply;
    }

    /** The calls the plugin made to the Dart side. */
    public List<MethodCall> received() {
        // A live list, oldest call first.
        return activity.getFlutterEngine().getDartExecutor().getReceivedCalls();
    }

    /** The store's purchase screen ends, and its result comes back to the activity. */
    public void finishPurchaseScreen() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Instrumentation.ActivityResult result = store.finishPurchaseScreen();
        // The request code must be the one the app started the screen with, or its listener won't
        // take the result.
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock time rather than looper time, because work on other threads, such as the
        // server, needs real time to pass. On timeout this returns quietly, so callers check the
        // condition themselves.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Main-looper tasks run only when it is idled, so replies posted there need this.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads time between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void stop() {
        server.stop();
    }
}
