/*
 * Bridges a native headband device library to Dart: one method channel answers simple requests,
 * and a set of event channels streams device readings such as contact state and orientation. Each
 * stream expects its listen and cancel arguments to carry a numeric native device address, which
 * is turned into a JNA Pointer. On listen, a native callback is registered for that device and
 * forwards every value to the Dart sink on the main thread; on cancel, the same registration
 * function is called with null. Setup runs either through the engine attach hook or through the
 * static registerWith entry point.
 */
package tech.velvivan.crimson_flutter

import android.os.Build
import android.util.Log

import com.sun.jna.Pointer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import tech.velvivan.crimsonjna.bridge.OnContactStateChangeCallback
import tech.velvivan.crimsonjna.bridge.OnOrientationChangeCallback
import tech.velvivan.crimsonsdk.CrimsonNative
import tech.velvivan.headband_sdk.crimson.keptAs
import tech.velvivan.headband_sdk.crimson.log
import tech.velvivan.headband_sdk.crimson.runOnMainThread

/** CrimsonFlutterPlugin */
class CrimsonFlutterPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned only in onAttachedToEngine; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = flutterPluginBinding.flutterEngine.dartExecutor
        channel = MethodChannel(messenger, "crimson_flutter")
        channel.setMethodCallHandler(this)

        // Event channels go on the binding's messenger, while the method channel above uses the
        // engine's Dart executor.
        registerEventChannels(flutterPluginBinding.binaryMessenger)
    }

    /**
     * Public so the static registerWith path can wire the same streams without an engine binding.
     */
    fun registerEventChannels(messenger: BinaryMessenger) {
        // Resolves the native device handle passed as stream arguments
        fun pointerFor(arguments: Any?): Pointer? {
            // Any Number is accepted: an Int 4096 from Dart becomes Pointer(4096L), while null or
            // a String yields null and the caller then does nothing.
            val address = arguments as? Number ?: return null
            return Pointer(address.toLong())
        }

        EventChannel(messenger, "crimson_lead_off")
            .setStreamHandler(leadOffStreamHandler())
        // Only this handler is handed the pointer resolver; the lead-off, attention and meditation
        // handlers are built without it.
        EventChannel(messenger, "crimson_signal_quality_warning")
            .setStreamHandler(signalQualityWarningStreamHandler(::pointerFor))
        EventChannel(messenger, "crimson_attention")
            .setStreamHandler(attentionStreamHandler())
        EventChannel(messenger, "crimson_meditation")
            .setStreamHandler(meditationStreamHandler())
        EventChannel(messenger, "crimson_contact")
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink) {
                    log("Thread name ${Thread.currentThread().name}")
                    // If the arguments are not numeric, no native callback is registered and the
                    // stream stays silent without reporting an error.
                    pointerFor(arguments)?.let { ptr ->
                        CrimsonNative
                            .cmsn_set_contact_state_change_callback(ptr, OnContactStateChangeCallback { _, v ->
                                runOnMainThread {
                                    // Flutter requires EventSink calls on the platform main
                                    // thread, so the value is posted there rather than sent from
                                    // the callback's own thread.
                                    events.success(v)
                                }
                            }.keptAs(ptr to "contact_state_change"))
                    }
                }

                override fun onCancel(arguments: Any?) {
                    // Dart must pass the same address on cancel as on listen, or the native
                    // callback for that device stays registered.
                    pointerFor(arguments)?.let { ptr ->
                        CrimsonNative.cmsn_set_contact_state_change_callback(ptr, null)
                    }
                }

            })
        // Same pattern as the contact stream, keyed under "orientation_change" instead.
        EventChannel(messenger, "set_orientation_change").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                pointerFor(arguments)?.let { ptr ->
                    CrimsonNative.cmsn_set_orientation_change_callback(ptr, OnOrientationChangeCallback { _, v ->
                        runOnMainThread {
                            events.success(v)
                        }
                    }.keptAs(ptr to "orientation_change"))
                }
            }

            override fun onCancel(arguments: Any?) {
                pointerFor(arguments)?.let { ptr ->
                    CrimsonNative.cmsn_set_orientation_change_callback(ptr, null)
                }
            }

        })

    }


    /**
     * Unknown method names get notImplemented, so the Dart side sees a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" ->
                result.success("Android ${Build.VERSION.RELEASE}")
            "nativeTest" -> {
                // Creates a device from a fixed string and clears its attention callback, only
                // logging the native return code before replying with null.
                val ptr = CrimsonNative.cmsn_create_device("aabbccddee")
                val r = CrimsonNative.cmsn_set_attention_callback(ptr, null)
                Log.d("test", "set attention callback $r")
                result.success(null)
            }
            else ->
                result.notImplemented()
        }
    }

    /**
     * Event channel handlers are not detached here; only the method channel handler is cleared.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // Legacy registration path: builds a fresh plugin and registers handlers directly
            // without calling onAttachedToEngine, so the instance's channel field is never
            // assigned.
            val channel = MethodChannel(registrar.messenger(), "crimson_flutter")
            val plugin = CrimsonFlutterPlugin()
            channel.setMethodCallHandler(plugin)
            plugin.registerEventChannels(registrar.messenger())
        }
    }
}
