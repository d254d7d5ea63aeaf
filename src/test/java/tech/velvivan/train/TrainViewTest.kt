/*
 * Embeds the train platform view as Dart would and plays both of its partners: Dart through the
 * engine's per-view method channel, and the page through the DWebView bridge on a recording
 * WebView shadow. The tests check which view the identifier and params give, how Dart's calls turn
 * into page handlers, and how page calls reach Dart or are answered by callback.
 */
package tech.velvivan.train

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.dartCalls
import tech.velvivan.focusimprove.startApp
import tech.velvivan.train.h5game.H5GameView
import wendu.dsbridge.RecordingWebView
import wendu.dsbridge.embed
import wendu.dsbridge.page

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class TrainViewTest {
    // Robolectric creates no manifest provider at start, so this does the host's part.
    private val provider = Robolectric.setupContentProvider(TrainProvider::class.java)
    private val activity = startApp()
    private val engine = activity.flutterEngine!!
    /**
     * Records the calls the platform makes to Dart on the channel of view id 1, the id embed uses
     * by default.
     */
    private val dart = engine.dartCalls("tech_brain_co_platform_view/train_1")
    private val extra = mapOf("url" to URL, "lvFrom" to 2, "lvTo" to 5, "skipGuide" to true)

    /**
     * Sends the creation params through the view factory; each further embed within one test uses
     * a new id.
     */
    private fun embed(extra: Map<String, Any>, volume: Double = 0.5, identifier: String = "cutFruit", id: Int = 1) =
        engine.embed("plugins.tech_brain_co_platform_view/train", id, mapOf(
            "params" to mapOf("identifier" to identifier, "duration" to 90_000, "paramsExtra" to extra),
            "config" to mapOf("showTimerWidget" to true, "pauseOnNotContact" to false,
                "forceUseHeadbandAttention" to false, "enableLog" to true, "initialVolume" to volume)))

    @Test
    fun cutFruitOpensAnH5GameOnItsUrlWhileRocketOrNoUrlFails() {
        val view = embed(extra)
        assertTrue(view.view is H5GameView)
        assertEquals(URL, view.page().shadow.lastLoadedUrl)
        assertEquals(false, RecordingWebView.debugging)

        // Only the identifier differs, yet rocket fails with a message ending in
        // courseType=rocket, and removing url fails with "url is null!".
        val rocket = assertThrows(RuntimeException::class.java) { embed(extra, identifier = "rocket", id = 2) }
        assertTrue(rocket.message!!.endsWith("courseType=rocket"))
        val noUrl = assertThrows(RuntimeException::class.java) { embed(extra - "url", id = 3) }
        assertEquals("url is null!", noUrl.message)
    }

    @Test
    fun dartCallsMuteSyncReloadAndFeedAttention() {
        val page = embed(extra).page()
        val channel = "tech_brain_co_platform_view/train_1"
        engine.call(channel, "changeTrainState", "paused")
        engine.call(channel, "changeTrainState", "resumed")
        engine.call(channel, "changeVolume", 0.0)
        assertTrue(engine.call(channel, "changeVolume", 0.3).done)
        assertTrue(engine.call(channel, "setSpeed", 2.0).notImplemented)
        // Pausing mutes and then pauses the page, and resuming reverses both; volume 0.0 mutes and
        // 0.3 unmutes. The initial volume of 0.5 added no setMuted of its own at embed.
        assertEquals(
            listOf("setMuted [true]", "syncPause []", "setMuted [false]", "syncResume []", "setMuted [true]", "setMuted [false]"),
            page.handled())

        engine.call(channel, "loadResource")
        assertEquals(1, page.shadow.reloadInvocations)

        // The page asks for attention with callback id 4, and the next headband value from Dart
        // answers that id.
        page.call("getUserAttention", null, 4)
        engine.call(channel, "onHeadbandValueChanged", 0.6)
        assertEquals("dwebCallback(4, 0.6, false)", page.shadow.scripts.last())
    }

    @Test
    fun pageCallsReachDartAndGetTheirAnswers() {
        val view = embed(extra, volume = 0.0)
        val page = view.page()
        page.call("onLoaded")
        // Page progress 50 reaches Dart as 0.4, after onLoaded's 1.0.
        page.shadow.webChromeClient.onProgressChanged(page.web, 50)
        page.call("onStart")
        // The page's JSON result reaches Dart as a map.
        page.call("onFinish", """{"score":9,"rounds":[1,2]}""")
        assertEquals(listOf(
            "resourceLoadProgress" to mapOf("progress" to 1.0),
            "resourceLoadProgress" to mapOf("progress" to 0.4),
            "onTrainStart" to null,
            "onTrainDone" to mapOf("score" to 9, "rounds" to listOf(1, 2))),
            dart.map { it.method to it.arguments })
        // Embedding with volume 0.0 mutes the page at once.
        assertEquals(listOf("setMuted [true]"), page.handled())

        page.call("getGameInfo", null, 5)
        // The params' duration of 90_000 is sent as 90, next to the levels and skipGuide from
        // paramsExtra.
        assertEquals("""dwebCallback(5, {"lvFrom":2,"lvTo":5,"duration":90,"skipGuide":true}, true)""", page.shadow.scripts.last())
        page.call("getUserInfo", null, 6)
        assertTrue(page.shadow.scripts.last().startsWith("""dwebCallback(6, {"name":"Test_001","""))

        // Disposing the view pauses the page and destroys its WebView.
        view.dispose()
        assertEquals("syncPause []", page.handled().last())
        assertTrue(page.shadow.wasDestroyCalled())

        val noLevel = embed(extra - "lvFrom", id = 2).page()
        // A missing lvFrom does not stop the embed; it throws only when the page asks for game
        // info.
        val error = assertThrows(RuntimeException::class.java) { noLevel.call("getGameInfo", null, 7) }
        assertEquals("lvFrom is null!", error.message)
    }

    private companion object {
        const val URL = "http://127.0.0.1/cutFruit.html"
    }
}
