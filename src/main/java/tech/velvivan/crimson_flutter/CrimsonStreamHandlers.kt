/*
 * Builds the EventChannel stream handlers that forward a headband device's native callbacks to
 * Dart. A shared factory turns the stream arguments into a device pointer. It hands that pointer
 * to a per-stream setter, together with the sink on listen or null on cancel. Each setter
 * registers a JNA callback that posts its values to the main thread, or registers null to stop.
 * Listen and cancel must carry the same address, because each resolves the device from its
 * arguments alone.
 */
package tech.velvivan.crimson_flutter

import com.sun.jna.Pointer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import tech.velvivan.crimsonjna.bridge.OnAttentionCallback
import tech.velvivan.crimsonjna.bridge.OnLeadOffCallback
import tech.velvivan.crimsonjna.bridge.OnMeditationCallback
import tech.velvivan.crimsonjna.bridge.OnSignalQualityWarningCallback
import tech.velvivan.crimsonsdk.CrimsonNative
import tech.velvivan.headband_sdk.crimson.keptAs
import tech.velvivan.headband_sdk.crimson.runOnMainThread

/** The device address Dart gives as the stream arguments, as CrimsonFlutterPlugin reads it. */
private fun addressPointer(arguments: Any?): Pointer? =
    (arguments as? Number)?.let { Pointer(it.toLong()) }

/**
 * Shaped like CrimsonFlutterPlugin's "crimson_contact" handler: onListen has set register the
 * device's native callback, posting to events, and keep it (JNA does not); onCancel has it clear
 * it (events is null).
 */
private fun deviceStreamHandler(
    pointerFor: (Any?) -> Pointer?,
    set: (Pointer, EventSink?) -> Unit
) = object : EventChannel.StreamHandler {
    // Arguments that name no device (not a Number) make listen a no-op, so no callback is set and
    // the sink never gets events.
    override fun onListen(arguments: Any?, events: EventSink) {
        pointerFor(arguments)?.let { set(it, events) }
    }

    // Cancel passes null as the sink, which each setter turns into a null callback for that
    // device.
    override fun onCancel(arguments: Any?) {
        pointerFor(arguments)?.let { set(it, null) }
    }
}

/** Each event is [lead-off status, center, side]. */
fun leadOffStreamHandler() = deviceStreamHandler(::addressPointer) { ptr, events ->
    CrimsonNative.cmsn_set_lead_off_status_callback(ptr, events?.let {
        // The device id argument is ignored; ptr already fixes which device's sink receives the
        // list.
        OnLeadOffCallback { _, leadOff, center, side ->
            runOnMainThread { it.success(listOf(leadOff, center, side)) }
        }.keptAs(ptr to "lead_off_status")
    })
}

/**
 * Unlike the other streams, this one takes its pointer function from the caller instead of using
 * addressPointer.
 */
fun signalQualityWarningStreamHandler(pointerFor: (Any?) -> Pointer?) =
    deviceStreamHandler(pointerFor) { ptr, events ->
        CrimsonNative.cmsn_set_signal_quality_warning_callback(ptr, events?.let {
            OnSignalQualityWarningCallback { _, v -> runOnMainThread { it.success(v) } }
                .keptAs(ptr to "signal_quality_warning")
        })
    }

/**
 * Values arrive as the float the device sent: 0.5 is posted to the sink as 0.5.
 */
fun attentionStreamHandler() = deviceStreamHandler(::addressPointer) { ptr, events ->
    CrimsonNative.cmsn_set_attention_callback(ptr, events?.let {
        OnAttentionCallback { _, v -> runOnMainThread { it.success(v) } }.keptAs(ptr to "attention")
    })
}

fun meditationStreamHandler() = deviceStreamHandler(::addressPointer) { ptr, events ->
    CrimsonNative.cmsn_set_meditation_callback(ptr, events?.let {
        OnMeditationCallback { _, v -> runOnMainThread { it.success(v) } }.keptAs(ptr to "meditation")
    })
}
