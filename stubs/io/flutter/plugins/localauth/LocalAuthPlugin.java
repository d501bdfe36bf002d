/*
 * Stand-in for the local_auth pub plugin, which no registry serves: it is added to the engine and
 * does nothing.
 */
package io.flutter.plugins.localauth;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class LocalAuthPlugin implements FlutterPlugin {
}
