/*
 * Answers Dart's request for the Android release version over a method channel and reports any
 * other method as unimplemented. Setup runs either through the engine attach hook or through the
 * static registerWith entry point.
 */
package tech.velvivan.flutter_system_info

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

/** FlutterSystemInfoPlugin */
class FlutterSystemInfoPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine; reading it before then throws.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            "flutter_system_info"
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // The reply is the word Android followed by Build.VERSION.RELEASE, for example "Android
        // 13".
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            else -> result.notImplemented()
        }
    }

    /**
     * Clearing the handler stops calls reaching this instance after the engine detaches.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // Legacy registration creates its own channel and a new plugin instance, whose channel
            // field stays unassigned.
            val channel = MethodChannel(registrar.messenger(), "flutter_system_info")
            channel.setMethodCallHandler(FlutterSystemInfoPlugin())
        }
    }
}
