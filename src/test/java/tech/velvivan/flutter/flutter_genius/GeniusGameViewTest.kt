/*
 * Exercises the genius platform view with id 7 inside a started app, using a recording WebView
 * shadow. Dart's side of the per-view channel answers every call with a map naming the method.
 * Page requests that wait on Dart therefore get that map back in their callback script. The tests
 * cover loading reports sent to Dart, Dart calling page handlers, and page calls relayed to Dart
 * with their replies.
 */
package tech.velvivan.flutter.flutter_genius

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.dartCalls
import tech.velvivan.focusimprove.startApp
import wendu.dsbridge.RecordingWebView
import wendu.dsbridge.embed
import wendu.dsbridge.page

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class GeniusGameViewTest {
    private val activity = startApp()
    private val engine = activity.flutterEngine!!
    /**
     * The per-view channel name ends in the view id 7 that is passed to embed below.
     */
    private val channel = "tech_brain_co_platform_view/genius_7"
    /**
     * This is registered before embed, so calls the view makes to Dart while it is being created
     * are recorded too.
     */
    private val dart = engine.dartCalls(channel) { mapOf("for" to it.method) }
    private val view = engine.embed("plugins.tech_brain_co_platform_view/genius", 7, mapOf("url" to URL))
    private val page = view.page()

    @Test
    fun loadsTheUrlReportsLoadingAndDisposeDestroys() {
        assertEquals(URL, page.shadow.lastLoadedUrl)
        assertEquals(false, RecordingWebView.debugging)
        page.shadow.webViewClient.onPageFinished(page.web, URL)
        // The deprecated int-code overload is the one driven here; only its description, offline,
        // reaches Dart.
        @Suppress("DEPRECATION")
        page.shadow.webViewClient.onReceivedError(page.web, -2, "offline", URL)
        page.shadow.webChromeClient.onProgressChanged(page.web, 40)
        assertEquals(
            listOf("webLoadingSuccess" to null, "webLoadingFailed" to "offline", "webLoadingProgress" to mapOf("progress" to 40)),
            dart.map { it.method to it.arguments })

        view.dispose()
        assertTrue(page.shadow.wasDestroyCalled())
    }

    @Test
    fun dartCallsThePageHandlersAndFeedsTheHeadbandCallbacks() {
        // These three methods are answered with success; pause is not handled and replies
        // notImplemented.
        for (method in listOf("closeTask", "openMusic", "markDailyShareSuccess")) assertTrue(engine.call(channel, method).done)
        assertTrue(engine.call(channel, "pause").notImplemented)
        assertEquals(listOf("closeTask []", "openMusic []", "markDailyShareSuccess []"), page.handled())

        // The page registers handlers with callback ids 1 and 2. Each gets an immediate value, 0
        // and 0.0, and then the value Dart sends, always with false as the last argument.
        page.call("handlerHeadbandState", null, 1)
        engine.call(channel, "onHeadbandStateChanged", 5)
        page.call("handlerHeadbandValue", null, 2)
        engine.call(channel, "onHeadbandValueChanged", 0.75)
        assertEquals(
            listOf("dwebCallback(1, 0, false)", "dwebCallback(1, 5, false)", "dwebCallback(2, 0.0, false)", "dwebCallback(2, 0.75, false)"),
            page.shadow.scripts.takeLast(4))
    }

    @Test
    fun pageCallsReachDartAndDartsAnswersReachThePage() {
        page.call("gameLoadingProgress", "50", 1)
        // Arguments are JSON text: "50" reaches Dart as 50, and the quoted timeout arrives as a
        // plain string.
        page.call("gameLoadingFailed", "\"timeout\"", 2)
        page.call("gameLoadingSuccess", null, 3)
        assertEquals(
            listOf("gameLoadingProgress" to 50, "gameLoadingFailed" to "timeout", "gameLoadingSuccess" to null),
            dart.map { it.method to it.arguments })
        // Only gameLoadingSuccess's page reply is checked; unlike the handler updates above, it
        // ends with true.
        assertEquals("dwebCallback(3, null, true)", page.shadow.scripts.last())

        val asks = listOf("getUserId", "getUserInfo", "getToken", "loadImageAsync", "getGameInfo", "getTasks", "receiveReward")
        for ((i, ask) in asks.withIndex()) {
            // Callback ids 10 to 16 match each reply to its request, and each reply carries Dart's
            // {for: method} answer.
            page.call(ask, """{"id":3,"list":[1,{"k":"v"}]}""", 10 + i)
            assertEquals("""dwebCallback(${10 + i}, {"for":"$ask"}, true)""", page.shadow.scripts.last())
        }
        assertEquals(asks, dart.drop(3).map { it.method })
        // Nested JSON arrives as nested maps and lists.
        assertEquals(mapOf("id" to 3, "list" to listOf(1, mapOf("k" to "v"))), dart.last().arguments)

        page.call("executeTask", """{"task":"read"}""", 20)
        assertEquals("executeTask" to mapOf("task" to "read"), dart.last().let { it.method to it.arguments })
    }

    private companion object {
        const val URL = "http://127.0.0.1/genius.html"
    }
}
