/*
 * Bridges a native headband library, reached through JNA bindings, to a Flutter app. Dart calls
 * "setLogLevel" and "setCallback" on one method channel. setCallback turns a device address into a
 * JNA Pointer and either registers or clears one kind of native callback for that device. Each
 * native callback posts to the main thread through runOnMainThread and pushes a list headed by the
 * device address into the sink of the matching event channel. If no Dart listener is attached,
 * that event is dropped. keptAs stores every callback handed to native code, and
 * onAttachedToEngine must run before any call because it creates the channel and the event-channel
 * handlers.
 */
package tech.velvivan.headband_sdk.crimson

import android.os.Handler
import android.os.Looper
import androidx.annotation.NonNull
import com.sun.jna.Pointer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.velvivan.crimsonjna.bridge.*
import tech.velvivan.crimsonsdk.CrimsonNative
import tech.velvivan.headband_sdk.CrimsonLogLevel
import timber.log.Timber

/**
 * One instance serves one Flutter engine. The instance owns the method channel and one nullable
 * sink per event stream.
 */
class CrimsonPlugin: FlutterPlugin, MethodCallHandler {
    /**
     * This is set only in onAttachedToEngine, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel : MethodChannel
    /**
     * Each sink is set by its channel's onListen and nulled by onCancel. Sinks are read only
     * inside runOnMainThread blocks, and every send uses ?. so a stream with no listener just
     * skips the event.
     */
    private var attentionEventSink: EventSink? = null
    private var meditationEventSink: EventSink? = null
    private var socialEventSink: EventSink? = null
    private var eegEventSink: EventSink? = null
    private var brainWaveEventSink: EventSink? = null
    private var imuEventSink: EventSink? = null
    private var contactStateEventSink: EventSink? = null
    private var leadOffEventSink: EventSink? = null
    private var orientationEventSink: EventSink? = null

    /**
     * Dart integers arrive as Int when they fit in 32 bits and as Long otherwise, so both are
     * widened to Long. For example, Int 4096 becomes Pointer(4096L). A null argument or any other
     * type yields null, and setCallback then registers nothing.
     */
    private fun toPointer(address: Any?): Pointer? {
        val addr: Long? = when (address) {
            is Int -> address.toLong()
            is Long -> address
            else -> null
        }
        return if (addr != null) Pointer(addr) else null
    }

    /**
     * This method wires everything that onMethodCall and the native callbacks later rely on: the
     * method channel, the native log forwarder and nine event channels.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger = flutterPluginBinding.binaryMessenger
        // The Dart side must use this exact name to reach onMethodCall.
        channel = MethodChannel(binaryMessenger, "tech.velvivan.headband_sdk/crimson")
        channel.setMethodCallHandler(this)

        // Native log lines are re-sent to Dart as "crimson_log" method calls. They are posted to
        // the main thread first because channel.invokeMethod is called from there. Storing the
        // callback under "log" means a later attach replaces the stored one rather than adding
        // another.
        CrimsonNative.cmsn_set_log_callback(OnLogCallback {
            runOnMainThread {
                channel.invokeMethod("crimson_log", it)
            }
        }.keptAs("log"))

        // The same listen/cancel pattern repeats for each stream below. Only the channel name and
        // the field it writes differ.
        EventChannel(binaryMessenger, "crimson_attention").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                attentionEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                attentionEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_meditation").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                meditationEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                meditationEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_social_engagement").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                socialEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                socialEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_eeg_data").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                eegEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eegEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_brain_wave").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                brainWaveEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                brainWaveEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_imu_data").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                imuEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                imuEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_contact").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                contactStateEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                contactStateEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_lead_off").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                leadOffEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                leadOffEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_orientation").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                orientationEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                orientationEventSink = null
            }
        })
    }

    /**
     * This method handles two method names. Every other name gets notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "setLogLevel" -> {
                // A null or non-Int argument makes this cast throw before any range check.
                val logLevel  = call.arguments as Int
                // Only levels from DEBUG to NONE reach the native layer. Any other level answers
                // false here, before the native call.
                if (logLevel < CrimsonLogLevel.DEBUG.value || logLevel > CrimsonLogLevel.NONE.value)
                    return result.success(false)

                // The value passed here is the raw Int, which the check above has confined to the
                // DEBUG..NONE range.
                CrimsonNative.cmsn_set_log_level(logLevel)
                result.success(true)
            }
            "setCallback" -> {
                // "enabled", "devicePointer" and "label" are required. The !! operator throws if
                // any of them is missing.
                val enabled  = call.argument<Boolean>("enabled")!!
                // addr is kept as a Long because it does two jobs. It heads every event list, so
                // Dart can tell devices apart. It is also half of the keptCallbacks key. For
                // example, an Int 4096 becomes 4096L in both places.
                val addr: Long? = when (val arg = call.argument<Any?>("devicePointer")!!) {
                    is Int -> arg.toLong()
                    is Long -> arg
                    else -> null
                }
                // toPointer receives a Long? here, so only its Long branch or null case can apply.
                val device = toPointer(addr)
                // A null pointer skips registration entirely, yet the call still answers true
                // below.
                if (device != null) {
                    // A label not listed below does nothing and also answers true.
                    when (call.argument<String>("label")!!) {
                        "onAttention" -> {
                            if (enabled) {
                                // Passing null for the same device clears the native callback, as
                                // the else branch does. Enabling again replaces the callback
                                // stored under (addr, "attention").
                                CrimsonNative.cmsn_set_attention_callback(device, OnAttentionCallback { deviceId, attention ->
                                    log("[$deviceId] attention=$attention")
                                    runOnMainThread {
                                        // Dart receives [addr, attention].
                                        attentionEventSink?.success(listOf(addr, attention))
                                    }
                                }.keptAs(addr to "attention"))
                            }
                            else {
                                CrimsonNative.cmsn_set_attention_callback(device, null)
                            }
                        }
                        "onMeditation" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_meditation_callback(device, OnMeditationCallback { _, meditation ->
                                    runOnMainThread {
                                        // Dart receives [addr, meditation]. The native device id
                                        // is ignored in favour of addr.
                                        meditationEventSink?.success(listOf(addr, meditation))
                                    }
                                }.keptAs(addr to "meditation"))
                            }
                            else {
                                CrimsonNative.cmsn_set_meditation_callback(device, null)
                            }
                        }
                        "onSocialEngagement" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_social_engagement_callback(device, OnSocialEngagementCallback { _, socialEngagement ->
                                    runOnMainThread {
                                        socialEventSink?.success(listOf(addr, socialEngagement))
                                    }
                                }.keptAs(addr to "social_engagement"))
                            }
                            else {
                                CrimsonNative.cmsn_set_social_engagement_callback(device, null)
                            }
                        }
                        "onEEGData" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_eeg_data_callback(device, OnEEGDataCallback { _, eegData ->
                                    runOnMainThread {
                                        // The float buffer is read from offset 0 for eeg_size
                                        // values when the posted block runs. It travels with
                                        // sequence_num in a two-key map.
                                        eegEventSink?.success(listOf(addr, mapOf(
                                                "sequence_num" to eegData.sequence_num,
                                                "eeg_data" to eegData.eeg_data.getFloatArray(0, eegData.eeg_size))
                                        ))
                                    }
                                }.keptAs(addr to "eeg_data"))
                            }
                            else {
                                CrimsonNative.cmsn_set_eeg_data_callback(device, null)
                            }
                        }
                        "onBrainWave" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_eeg_stats_callback(device, OnEEGStatsCallback { _, brainWaves ->
                                    runOnMainThread {
                                        // The six band values are sent by name, so Dart looks them
                                        // up by key rather than by position.
                                        brainWaveEventSink?.success(listOf(addr, mapOf(
                                            "alpha" to brainWaves.alpha,
                                            "low_beta" to brainWaves.low_beta,
                                            "high_beta" to brainWaves.high_beta,
                                            "gamma" to brainWaves.gamma,
                                            "theta" to brainWaves.theta,
                                            "delta" to brainWaves.delta
                                        )))
                                    }
                                }.keptAs(addr to "eeg_stats"))
                            }
                            else {
                                CrimsonNative.cmsn_set_eeg_stats_callback(device, null)
                            }
                        }
                        "onIMUData" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_imu_data_callback(device, OnIMUDataCallback { _, imuData ->
                                    runOnMainThread {
                                        // toArray reads acc_data.size consecutive Point3D
                                        // structures from native memory. The maps below split them
                                        // into parallel x, y and z lists in point order. For
                                        // example, size 3 gives three values per axis.
                                        val accPnts = imuData.acc_data.data.toArray(imuData.acc_data.size)
                                        val accX = accPnts.map{ v -> (v as Point3D).x }
                                        val accY = accPnts.map{ v -> (v as Point3D).y }
                                        val accZ = accPnts.map{ v -> (v as Point3D).z }

                                        val gyroPnts = imuData.gyro_data.data.toArray(imuData.gyro_data.size)
                                        val gyroX = gyroPnts.map{ v -> (v as Point3D).x }
                                        val gyroY = gyroPnts.map{ v -> (v as Point3D).y }
                                        val gyroZ = gyroPnts.map{ v -> (v as Point3D).z }

                                        // With no IMU listener, the whole payload build, including
                                        // the Euler reads, is skipped. The accelerometer and
                                        // gyroscope lists above are still built.
                                        imuEventSink?.let {
                                            val euler = imuData.euler_angle_data
                                            // Euler data can be absent. In that case the map lacks
                                            // the "eulerAngle" key, so Dart must treat the key as
                                            // optional. In both branches sequence_num comes from
                                            // acc_data.
                                            if (euler != null) {
                                                val yaw = euler.yaw.getFloatArray(0, euler.size)
                                                val pitch = euler.pitch.getFloatArray(0, euler.size)
                                                val roll = euler.roll.getFloatArray(0, euler.size)

                                                it.success(listOf(addr, mapOf(
                                                    "sequence_num" to imuData.acc_data.sequence_num,
                                                    "acc" to mapOf(
                                                        "x" to accX,
                                                        "y" to accY,
                                                        "z" to accZ
                                                    ),
                                                    "gyro" to mapOf(
                                                        "x" to gyroX,
                                                        "y" to gyroY,
                                                        "z" to gyroZ
                                                    ),
                                                    "eulerAngle" to mapOf(
                                                        "yaw" to yaw,
                                                        "pitch" to pitch,
                                                        "roll" to roll
                                                    )
                                                )))
                                            }
                                            else {
                                                it.success(listOf(addr, mapOf(
                                                    "sequence_num" to imuData.acc_data.sequence_num,
                                                    "acc" to mapOf(
                                                        "x" to accX,
                                                        "y" to accY,
                                                        "z" to accZ
                                                    ),
                                                    "gyro" to mapOf(
                                                        "x" to gyroX,
                                                        "y" to gyroY,
                                                        "z" to gyroZ
                                                    )
                                                )))
                                            }
                                        }
                                    }
                                }.keptAs(addr to "imu_data"))
                            }
                            else {
                                CrimsonNative.cmsn_set_imu_data_callback(device, null)
                            }
                        }
                        "onContactStateChange" -> {
                            if (enabled) {
                                // The current contact state is posted before the change callback
                                // is registered. On the main queue it therefore arrives ahead of
                                // any change event. The getter runs when the posted block runs,
                                // not at this point.
                                runOnMainThread {
                                    contactStateEventSink?.success(listOf(addr, CrimsonNative.cmsn_get_contact_state(device)))
                                }
                                CrimsonNative.cmsn_set_contact_state_change_callback(device, OnContactStateChangeCallback { _, contactState ->
                                    runOnMainThread {
                                        contactStateEventSink?.success(listOf(addr, contactState))
                                    }
                                }.keptAs(addr to "contact_state_change"))
                            }
                            else {
                                CrimsonNative.cmsn_set_contact_state_change_callback(device, null)
                            }
                        }
                        "onOrientationChange" -> {
                            if (enabled) {
                                CrimsonNative.cmsn_set_orientation_change_callback(device, OnOrientationChangeCallback { _, orient ->
                                    runOnMainThread {
                                        orientationEventSink?.success(listOf(addr, orient))
                                    }
                                }.keptAs(addr to "orientation_change"))
                            }
                            else {
                                CrimsonNative.cmsn_set_orientation_change_callback(device, null)
                            }
                        }
                        "onSignalQualityWarning" -> {
                            if (enabled) {
                                // This callback feeds no event sink. It asks Dart to run
                                // "getLeadOffStatus" over the method channel, passing the id the
                                // native callback supplies rather than addr.
                                CrimsonNative.cmsn_set_signal_quality_warning_callback(device, OnSignalQualityWarningCallback { deviceId, _ ->
                                    runOnMainThread {
                                        channel.invokeMethod("getLeadOffStatus", deviceId)
                                    }
                                }.keptAs(addr to "signal_quality_warning"))
                            } else {
                                CrimsonNative.cmsn_set_signal_quality_warning_callback(device, null)
                            }
                        }
                        "onLeadOff" -> {
                            if (enabled) {
                                // Dart receives three items, [addr, centerStatus, sideStatus]. The
                                // callback's second parameter is not forwarded.
                                CrimsonNative.cmsn_set_lead_off_status_callback(device, OnLeadOffCallback { deviceId, _, centerStatus, sideStatus ->
                                    log("[$deviceId], center=$centerStatus, side=$sideStatus")
                                    runOnMainThread {
                                        leadOffEventSink?.success(listOf(addr, centerStatus, sideStatus))
                                    }
                                }.keptAs(addr to "lead_off_status"))
                            } else {
                                CrimsonNative.cmsn_set_lead_off_status_callback(device, null)
                            }
                        }
                        else -> {}
                    }
                }
                // This is reached for every setCallback call that did not throw, whether or not a
                // callback was registered or cleared.
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Only the method handler and the native log callback are cleared here. Per-device callbacks
     * stay set natively and stay stored in keptCallbacks until setCallback disables or replaces
     * them.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        CrimsonNative.cmsn_set_log_callback(null)

    }
}

/**
 * One handler bound to the main looper is shared by every plugin instance. It is created on first
 * use.
 */
private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * The action is always posted, even when the caller is already on the main thread. It therefore
 * never runs inline, and actions run in the order they were posted.
 */
fun runOnMainThread(action: () -> Unit) {
    handler.post { action() }
}

/**
 * JNA does not keep a callback alive while native code holds it, so each one handed over is held
 * here under its key (a device and what it reports) until another takes its place.
 */
private val keptCallbacks = mutableMapOf<Any, Any>()

/**
 * The receiver is returned unchanged so a callback can be stored and handed to native code in one
 * expression. A second value under an equal key, such as the same addr and kind, replaces the
 * first.
 */
fun <T : Any> T.keptAs(key: Any): T = also { keptCallbacks[key] = it }

/**
 * Messages go to Timber at debug level, and they appear only if a Tree has been planted.
 */
fun log(msg: String) {
    Timber.d(msg)
}
