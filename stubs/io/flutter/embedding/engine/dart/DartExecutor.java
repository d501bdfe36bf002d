/*
 * Stand-in for the Dart side of a Flutter app (no registry serves the engine or the app's Dart
 * code): a caller sends a method call to a channel by name and reads its reply, and the calls the
 * platform side sends to Dart are kept in order.
 */
package io.flutter.embedding.engine.dart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<MethodCall> receivedCalls = new CopyOnWriteArrayList<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        receivedCalls.add(call);
    }

    /** Calls the method as Dart would; the reply may arrive later, on another thread. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // Runs synchronously on the caller's thread, unlike Flutter, which delivers Dart's
            // calls on the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The calls the platform side made to Dart, oldest first. */
    public List<MethodCall> getReceivedCalls() {
        return receivedCalls;
    }

    /** What came back for one call: a result, an error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        private volatile boolean done;
        private Object result;
        private String errorCode;
        private String errorMessage;
        private boolean notImplemented;

        /**
         * A second reply overwrites the first here; Flutter rejects a second reply.
         */
        @Override
        public void success(Object result) {
            this.result = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        public Object getResult() {
            return result;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isNotImplemented() {
            return notImplemented;
        }

        @Override
        public String toString() {
            if (!done) return "(no reply)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success " + result;
        }
    }
}
