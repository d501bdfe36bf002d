/*
 * Stand-in for the Flutter engine (not served by any registry): it holds the plugins, the Dart
 * end of the channels and the activity-result listeners of the activity it runs in.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

public class FlutterEngine {
    private final Activity activity;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();

    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    public PluginRegistry getPlugins() {
        return plugins::add;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    /** True when a listener took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first listener that takes the result; Flutter calls every listener.
        for (ActivityResultListener listener : activityResultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }
}
