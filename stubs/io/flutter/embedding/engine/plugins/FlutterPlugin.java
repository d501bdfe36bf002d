/*
 * Stand-in for Flutter's v2 plugin interface (the engine is not served by any registry).
 */
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
