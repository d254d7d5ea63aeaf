// Stand-in for the Flutter embedding (not served here). Messages travel as Java objects, with no
// byte codec: channels register their handlers by name, and calls go to the handler set on a name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the platform side to Dart's handler on the channel. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
