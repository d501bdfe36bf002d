/*
 * Flutter host activity that adds the local auth plugin to the engine itself, then registers the
 * generated plugin list.
 */
package mobi.talsavia.pep_metrics_flutter;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.localauth.LocalAuthPlugin;

public class MainActivity extends FlutterFragmentActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new LocalAuthPlugin());
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
}
