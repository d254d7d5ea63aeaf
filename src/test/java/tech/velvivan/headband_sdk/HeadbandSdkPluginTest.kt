/*
 * Plays Dart on the headband method channel and checks what reaches the app: the
 * FlutterGlobalHeadband observables in the first test, the HeadbandConfig feedback callback in the
 * second. Every accepted call answers an empty string. An unknown method is not implemented, and a
 * type or state number outside the accepted range is answered with an error.
 */
package tech.velvivan.headband_sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.startApp

private const val HEADBAND = "tech.velvivan.flutter_headband_sdk/headband"

@RunWith(RobolectricTestRunner::class)
class HeadbandSdkPluginTest {
    @Test
    fun headbandChannelFeedsTheObservables() {
        val engine = startApp().flutterEngine!!
        val seen = mutableListOf<Any>()
        val g = FlutterGlobalHeadband
        val subscriptions = listOf(
            g.onHeadbandChanged().subscribe { seen += "${it.id} ${it.name} ${it.type} ${it.serialNumber} ${it.firmwareRevision}" },
            g.onStateChanged().subscribe { seen += it },
            g.onBatteryLevelChanged().subscribe { seen += it },
            g.onAttention().subscribe { seen += "attention $it" },
            g.onMeditation().subscribe { seen += "meditation $it" },
            g.onSocialEngagement().subscribe { seen += "social $it" },
        )
        // The pairs run in order and setType comes twice. The expected list pins the headband
        // observable to two emissions across the six identity setters: the first shows FOCUS1 with
        // an empty serial and firmware, the second shows them filled in.
        listOf(
            "setType" to 2, "setId" to "id1", "setName" to "band", "setType" to 1,
            "setSerialNumber" to "sn", "setFirmwareRevision" to "1.2", "setState" to 5, "setBatteryLevel" to 80,
            "setAttention" to 0.5, "setMeditation" to 0.25, "setSocialEngagement" to 0.75,
        ).forEach { (method, value) -> assertEquals(method, "", engine.call(HEADBAND, method, value).value) }
        // Disposed before the failing calls below, so seen holds only what the calls above
        // produced.
        subscriptions.forEach { it.dispose() }

        assertEquals(listOf(
            "id1 band FOCUS1  ", "id1 band FOCUS1 sn 1.2", HeadbandState.CONTACTED, 80,
            "attention 0.5", "meditation 0.25", "social 0.75",
        ), seen)
        assertTrue(engine.call(HEADBAND, "setColor", 1).notImplemented)
        assertNotNull(engine.call(HEADBAND, "setType", 3).error)
        assertNotNull(engine.call(HEADBAND, "setState", 7).error)
    }

    @Test
    fun submitFeedbackReachesTheCallerCallback() {
        var feedback: String? = null
        HeadbandConfig.feedbackCallback = { feedback = it }
        assertEquals("", startApp().flutterEngine!!.call(HEADBAND, "submitFeedback", "too tight").value)
        assertEquals("too tight", feedback)
    }
}
