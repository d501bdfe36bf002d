package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

import mobi.talsavia.flutter.plugins.sqba.FlutterSqbaPlugin;

/**
 * Registers the app's plugins with the engine; the sqba plugin is a v1 plugin, so it goes through
 * the shim registry.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        // The shim registry wraps the engine so a plugin with a Registrar-based registerWith can
        // be added.
        ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
        // The registrar key is the plugin's fully qualified class name; renaming the class means
        // changing this string.
        FlutterSqbaPlugin.registerWith(
                shimPluginRegistry.registrarFor("mobi.talsavia.flutter.plugins.sqba.FlutterSqbaPlugin"));
    }
}
