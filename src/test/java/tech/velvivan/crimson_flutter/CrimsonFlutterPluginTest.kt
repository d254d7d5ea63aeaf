/*
 * Tests CrimsonFlutterPlugin on a bare FlutterEngine, with no activity. Each stream case creates a
 * native device, listens from the Dart side with the device's address, feeds one packet and
 * expects exactly one event. It then cancels and feeds again to check that nothing more arrives.
 */
package tech.velvivan.crimson_flutter

import android.os.Build
import com.sun.jna.Pointer
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import tech.velvivan.crimsonsdk.CrimsonNative
import tech.velvivan.focusimprove.Sink
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.idle
import tech.velvivan.headband_sdk.crimson.feed
import tech.velvivan.headband_sdk.crimson.packet

@RunWith(RobolectricTestRunner::class)
class CrimsonFlutterPluginTest {
    private fun engine() = FlutterEngine(RuntimeEnvironment.getApplication()).apply { plugins.add(CrimsonFlutterPlugin()) }

    @Test
    fun platformVersionAndNativeTest() {
        val engine = engine()
        assertEquals("Android ${Build.VERSION.RELEASE}", engine.call("crimson_flutter", "getPlatformVersion").value)
        // The reply is not checked; the visible effect is the last log line under the tag test.
        engine.call("crimson_flutter", "nativeTest")
        assertEquals("set attention callback 0", ShadowLog.getLogsForTag("test").last().msg)
    }

    @Test
    fun eachStreamDeliversItsDeviceUntilCancelled() {
        val engine = engine()
        listOf(
            Triple("crimson_lead_off", packet(11, 1, 0, 1), listOf(1, 0, 1)),
            Triple("crimson_signal_quality_warning", packet(10, 3), 3),
            Triple("crimson_attention", packet(1, 0.5f), 0.5f),
            Triple("crimson_meditation", packet(2, 1.5f), 1.5f),
            Triple("crimson_contact", packet(8, 2), 2),
            Triple("set_orientation_change", packet(9, 1), 1),
        ).forEachIndexed { i, (channel, packet, event) ->
            val device = CrimsonNative.cmsn_create_device("flutter$i")
            val sink = Sink()
            // The address is passed as a Long so the handlers can read it back as a Number and
            // rebuild the Pointer.
            engine.dartExecutor.dartListen(channel, Pointer.nativeValue(device), sink)
            // A collection before the feed checks that the registered callback survives with no
            // reference left in the test.
            System.gc()
            device.feed(packet)
            // Events are posted to the main thread, so they reach the sink only after the looper
            // runs.
            idle()
            assertEquals(channel, listOf(event), sink.events)

            engine.dartExecutor.dartCancel(channel, Pointer.nativeValue(device))
            device.feed(packet)
            idle()
            // Still one event after the second feed means cancel cleared the callback.
            assertEquals(channel, 1, sink.events.size)
        }
    }
}
