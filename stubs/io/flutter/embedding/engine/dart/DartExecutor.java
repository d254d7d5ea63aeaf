// Stand-in for the Flutter embedding (not served here). The engine's messenger, plus a small Dart
// side that tests and runs use in Dart's place: dartInvoke, dartListen and dartCancel reach the
// platform's handlers, and setDartHandler answers the calls that the platform makes.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * Handlers are kept per channel as typed objects with no codec, unlike Flutter's messenger,
     * which takes binary message handlers.
     */
    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(methodHandlers, channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        put(streamHandlers, channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        dispatch(dartHandlers.get(channel), call, result);
    }

    /** The channels that have a platform handler, method or stream. */
    public Iterable<String> channels() {
        Map<String, Object> all = new HashMap<>(methodHandlers);
        all.putAll(streamHandlers);
        return all.keySet();
    }

    // Dart's side

    public void dartInvoke(String channel, String method, Object arguments, MethodChannel.Result result) {
        dispatch(methodHandlers.get(channel), new MethodCall(method, arguments), result);
    }

    public void dartListen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            sink.error("error", "No stream handler on " + channel, null);
            return;
        }
        try {
            handler.onListen(arguments, sink);
        } catch (RuntimeException e) {
            sink.error("error", e.getMessage(), null);
        }
    }

    public void dartCancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        put(dartHandlers, channel, handler);
    }

    private static <T> void put(Map<String, T> map, String channel, T handler) {
        if (handler == null) {
            map.remove(channel);
        } else {
            map.put(channel, handler);
        }
    }

    private static void dispatch(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
            public void success(Object value) {}

            public void error(String code, String message, Object details) {}

            public void notImplemented() {}
        };
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            // The handler runs at once on the caller's thread, whereas Flutter posts Dart's
            // messages to the platform side and delivers them on the main thread.
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            // As Flutter does, a handler that throws is answered with an error.
            Log.e("DartExecutor", "Failed to handle method call " + call.method, e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }
}
