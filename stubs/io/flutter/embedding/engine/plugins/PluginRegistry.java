/*
 * Stand-in for the Flutter engine's v2 plugin registry (the engine is not served by any registry).
 */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
