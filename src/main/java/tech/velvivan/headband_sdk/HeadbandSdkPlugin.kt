/*
 * Flutter entry point that receives setter calls from Dart over one method channel and writes them
 * into FlutterGlobalHeadband or HeadbandConfig, whose subjects then notify native listeners. On
 * attach it creates the channel, registers itself as handler, and attaches a lazily created
 * CrimsonPlugin, to which it forwards engine attach and detach. Each handled call replies with an
 * empty string; unknown method names get notImplemented.
 */
package tech.velvivan.headband_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.velvivan.headband_sdk.crimson.CrimsonPlugin

class HeadbandSdkPlugin : FlutterPlugin, MethodCallHandler {
    private var crimsonPlugin: CrimsonPlugin? = null
    private val plugins: MutableList<FlutterPlugin> = mutableListOf()

    companion object {
        // Companion-level, so it is replaced on every attach, and reading it before the first
        // attach throws.
        lateinit var channel: MethodChannel
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "tech.velvivan.flutter_headband_sdk/headband"
        )
        channel.setMethodCallHandler(this)

        // The guard keeps a second attach from adding CrimsonPlugin again; the same instance is
        // re-attached each time.
        if (plugins.isEmpty()) {
            if (crimsonPlugin == null) {
                crimsonPlugin = CrimsonPlugin()
            }
            plugins.addAll(listOf(crimsonPlugin!!))
        }
        plugins.forEach {
            it.onAttachedToEngine(flutterPluginBinding)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        val method = call.method;
        println(method)
        println(call.arguments)
        // Arguments are cast directly, so a missing or mistyped argument throws instead of sending
        // an error result.
        when (method) {
            "setType" -> {
                // An unknown code makes fromInt throw before any result is sent.
                FlutterGlobalHeadband.type = HeadbandType.fromInt(call.arguments as Int)
                result.success("")
            }
            "setName" -> {
                FlutterGlobalHeadband.name = call.arguments as String
                result.success("")
            }
            "setFirmwareRevision" -> {
                FlutterGlobalHeadband.firmwareRevision = call.arguments as String
                result.success("")
            }
            "setState" -> {
                FlutterGlobalHeadband.state = HeadbandState.fromInt(call.arguments as Int)
                result.success("")
            }
            "setAttention" -> {
                FlutterGlobalHeadband.setAttention(call.arguments as Double)
                result.success("")
            }
            "setBatteryLevel" -> {
                FlutterGlobalHeadband.batteryLevel = call.arguments as Int
                result.success("")
            }
            "submitFeedback" -> {
                // Invokes the lateinit callback; if the host never set it, this throws.
                HeadbandConfig.feedbackCallback(call.arguments as String)
                result.success("")
            }
            "setId" -> {
                FlutterGlobalHeadband.id = call.arguments as String
                result.success("")
            }
            "setMeditation" -> {
                FlutterGlobalHeadband.setMeditation(call.arguments as Double)
                result.success("")
            }
            "setSerialNumber" -> {
                FlutterGlobalHeadband.serialNumber = call.arguments as String
                result.success("")
            }
            "setSocialEngagement" -> {
                FlutterGlobalHeadband.setSocialEngagement(call.arguments as Double)
                result.success("")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler but keeps the plugins list, so a later attach reuses the same
        // instances.
        channel.setMethodCallHandler(null)
        plugins.forEach {
            it.onDetachedFromEngine(binding)
        }
    }
}
