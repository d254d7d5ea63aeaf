/*
 * Drives the crimson method channel as Dart would, feeding packets to devices made by
 * CrimsonNative and checking what the plugin sends back on its event channels and as calls to
 * Dart. Each case enables one label for a device with setCallback and feeds its packet. It then
 * idles the main looper so posted events run, and compares the events after plain turns float
 * arrays into lists. Other tests cover disabling a label, the lead-off query on a signal quality
 * warning, log levels and the channel's answers to odd input.
 */
package tech.velvivan.headband_sdk.crimson

import com.sun.jna.Pointer
import io.flutter.embedding.engine.FlutterEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvivan.crimsonsdk.CrimsonNative
import tech.velvivan.focusimprove.Sink
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.dartCalls
import tech.velvivan.focusimprove.idle
import tech.velvivan.focusimprove.startApp

private const val CRIMSON = "tech.velvivan.headband_sdk/crimson"

/** A packet in the cmsn stand-in's format: the kind, then each value as 4 little-endian bytes. */
fun packet(kind: Int, vararg values: Number): ByteArray {
    // One kind byte, then four bytes per value: packet(4, 7, 0.25f, -1f) is 13 bytes, the int 7
    // followed by two floats.
    val b = ByteBuffer.allocate(1 + 4 * values.size).order(ByteOrder.LITTLE_ENDIAN).put(kind.toByte())
    // Only a Float is written as a float; any other Number goes through toInt, so a Double 1.5
    // would be written as the int 1.
    values.forEach { if (it is Float) b.putFloat(it) else b.putInt(it.toInt()) }
    return b.array()
}

/**
 * Returns CrimsonNative's status for the packet: 0 when accepted, as the tests expect, and
 * non-zero when refused.
 */
fun Pointer.feed(packet: ByteArray) = CrimsonNative.cmsn_did_receive_data(this, packet, packet.size)

/** Float arrays as lists, so that events compare by content. */
private fun plain(x: Any?): Any? = when (x) {
    is FloatArray -> x.toList()
    is List<*> -> x.map(::plain)
    is Map<*, *> -> x.mapValues { plain(it.value) }
    else -> x
}

private fun xyz(x: List<Float>, y: List<Float>, z: List<Float>) = mapOf("x" to x, "y" to y, "z" to z)

@RunWith(RobolectricTestRunner::class)
class CrimsonPluginTest {
    private lateinit var engine: FlutterEngine

    @Before
    fun start() {
        engine = startApp().flutterEngine!!
    }

    // A Pointer is sent as its native address and anything else unchanged, which is what lets the
    // last test pass a String.
    private fun setCallback(device: Any?, label: String, enabled: Boolean) = engine.call(CRIMSON, "setCallback",
        mapOf("devicePointer" to (if (device is Pointer) Pointer.nativeValue(device) else device), "label" to label, "enabled" to enabled))

    // events maps the device's native address to the expected events, since every event starts
    // with that address.
    private class Case(val label: String, val channel: String, val packet: ByteArray, val events: (Long) -> List<Any>)

    @Test
    fun eachLabelStreamsItsDeviceUntilDisabled() {
        listOf(
            Case("onAttention", "crimson_attention", packet(1, 0.5f)) { listOf(listOf(it, 0.5f)) },
            Case("onMeditation", "crimson_meditation", packet(2, 1.5f)) { listOf(listOf(it, 1.5f)) },
            Case("onSocialEngagement", "crimson_social_engagement", packet(3, 2.5f)) { listOf(listOf(it, 2.5f)) },
            Case("onEEGData", "crimson_eeg_data", packet(4, 7, 0.25f, -1f)) {
                listOf(listOf(it, mapOf("sequence_num" to 7, "eeg_data" to listOf(0.25f, -1f))))
            },
            Case("onBrainWave", "crimson_brain_wave", packet(5, 1f, 2f, 3f, 4f, 5f, 6f)) {
                listOf(listOf(it, mapOf("alpha" to 1f, "low_beta" to 2f, "high_beta" to 3f, "gamma" to 4f, "theta" to 5f, "delta" to 6f)))
            },
            Case("onIMUData", "crimson_imu_data", packet(6, 3, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f)) {
                // Kind 6 carries a sequence number and two samples of six floats each, acc x, y, z
                // then gyro x, y, z, so acc x is [1, 7] and gyro z is [6, 12]; kind 7 below has
                // one sample with yaw, pitch and roll after them.
                listOf(listOf(it, mapOf("sequence_num" to 3,
                    "acc" to xyz(listOf(1f, 7f), listOf(2f, 8f), listOf(3f, 9f)),
                    "gyro" to xyz(listOf(4f, 10f), listOf(5f, 11f), listOf(6f, 12f)))))
            },
            Case("onIMUData", "crimson_imu_data", packet(7, 4, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f)) {
                listOf(listOf(it, mapOf("sequence_num" to 4,
                    "acc" to xyz(listOf(1f), listOf(2f), listOf(3f)), "gyro" to xyz(listOf(4f), listOf(5f), listOf(6f)),
                    "eulerAngle" to mapOf("yaw" to listOf(7f), "pitch" to listOf(8f), "roll" to listOf(9f)))))
            },
            // The current state (0) comes first.
            Case("onContactStateChange", "crimson_contact", packet(8, 2)) { listOf(listOf<Any>(it, 0), listOf<Any>(it, 2)) },
            Case("onOrientationChange", "crimson_orientation", packet(9, 1)) { listOf(listOf<Any>(it, 1)) },
            Case("onLeadOff", "crimson_lead_off", packet(11, 1, 0, 1)) { listOf(listOf<Any>(it, 0, 1)) },
        ).forEachIndexed { i, case ->
            val device = CrimsonNative.cmsn_create_device("band$i")
            val expected = case.events(Pointer.nativeValue(device))
            val sink = Sink()
            engine.dartExecutor.dartListen(case.channel, null, sink)
            assertEquals(true, setCallback(device, case.label, true).value)
            // A collection runs between enabling the label and the first packet. JNA can free a
            // callback that is no longer strongly referenced, so events arriving after this show
            // the plugin keeps its callback reachable.
            System.gc()
            assertEquals(0, device.feed(case.packet))
            // Events are posted to the main looper; idle runs them before the sink is read.
            idle()
            assertEquals(case.label, expected, plain(sink.events))

            setCallback(device, case.label, false)
            device.feed(case.packet)
            idle()
            // A packet fed after disabling adds nothing, so the count stays at the expected size.
            assertEquals(case.label, expected.size, sink.events.size)
        }
    }

    @Test
    fun signalQualityWarningAsksDartForLeadOffStatusWithTheDeviceId() {
        val calls = engine.dartCalls(CRIMSON)
        val device = CrimsonNative.cmsn_create_device("warned")
        setCallback(device, "onSignalQualityWarning", true)
        System.gc()
        device.feed(packet(10, 3))
        idle()
        setCallback(device, "onSignalQualityWarning", false)
        device.feed(packet(10, 3))
        idle()
        // Only the packet fed while the label was enabled asks Dart, with the device name as the
        // argument; the second one, fed after disabling, makes no call.
        assertEquals(listOf("warned"), calls.filter { it.method == "getLeadOffStatus" }.map { it.arguments })
    }

    @Test
    fun setLogLevelPassesDebugToNoneOnAndLogsReachDart() {
        val calls = engine.dartCalls(CRIMSON)
        fun logs() = calls.map { it.method to it.arguments }
        // Levels -1 and 5 are refused with false and 0 to 4 are accepted; 4 is set last, so
        // logging is at NONE below.
        for (level in listOf(-1, 5)) assertEquals(false, engine.call(CRIMSON, "setLogLevel", level).value)
        for (level in 0..4) assertEquals(true, engine.call(CRIMSON, "setLogLevel", level).value)
        System.gc()
        // At NONE, the stand-in's INFO (device made) and WARN (packet refused) lines are left out.
        CrimsonNative.cmsn_create_device("quiet").feed(byteArrayOf(99))
        idle()
        assertEquals(listOf<Any>(), logs())

        engine.call(CRIMSON, "setLogLevel", 2)
        // packet(1) has no value and is one byte long, so it is refused. At level 2 that WARN line
        // is logged while this device's INFO creation line is not; level 0 then lets INFO through.
        assertTrue(CrimsonNative.cmsn_create_device("warn").feed(packet(1)) != 0)
        engine.call(CRIMSON, "setLogLevel", 0)
        CrimsonNative.cmsn_create_device("info")
        idle()
        assertEquals(listOf(
            "crimson_log" to "device warn: packet refused (kind 1, 1 bytes)", "crimson_log" to "device info created",
        ), logs())
    }

    @Test
    fun unreadablePointerAnswersTrueAndUnknownMethodIsNotImplemented() {
        val sink = Sink()
        engine.dartExecutor.dartListen("crimson_attention", null, sink)
        assertEquals(true, setCallback("band", "onAttention", true).value)
        assertTrue(engine.call(CRIMSON, "connect").notImplemented)
    }
}
