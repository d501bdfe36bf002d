/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
 * Messages pass as MethodCall objects in one process instead of encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Routes the Dart side's calls on this channel to the handler. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the platform side to the Dart side. */
    void send(String channel, MethodCall call);
}
