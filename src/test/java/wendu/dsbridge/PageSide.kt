/*
 * Test helpers for the page side of a DWebView. RecordingWebView is a WebView shadow that records
 * every script and the remote-debugging switch. Page calls Java through the bridge object
 * registered on the WebView. The engine helpers embed a platform view and find its WebView.
 */
package wendu.dsbridge

import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import tech.velvivan.focusimprove.idle

/** Keeps every script run in the page (Robolectric's own shadow keeps the last only), and the debugging switch. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Robolectric's shadow still receives the script, so its own last-script record stays in
        // step.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /** What a view last set for remote debugging of its pages. */
        var debugging: Boolean? = null

        /**
         * Robolectric maps this static method onto WebView.setWebContentsDebuggingEnabled. The
         * recorded value is static, so it carries over between tests until it is set again.
         */
        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordDebugging(enabled: Boolean) {
            debugging = enabled
        }
    }
}

/** The page in a view's DWebView, played in JavaScript's place through the bridge. */
class Page(val web: WebView) {
    val shadow: RecordingWebView = Shadow.extract(web)
    private val bridge = shadow.getJavascriptInterface(DWebView.BRIDGE) as DWebView.Bridge

    /** The page's call of a Java method, with the main looper run for what it posted. */
    fun call(name: String, argJson: String? = null, callbackId: Int = 0): String? =
        bridge.call(name, argJson, callbackId).also { idle() }

    /** The page handlers Java called, as "name args". */
    fun handled(): List<String> = shadow.scripts.mapNotNull {
        // Only dwebHandler scripts match, so dwebCallback answers are left out; dwebHandler(3,
        // "setMuted", [true]) gives "setMuted [true]".
        Regex("""dwebHandler\(\d+, "(\w+)", (.*)\)""").matchEntire(it)?.let { m -> "${m.groupValues[1]} ${m.groupValues[2]}" }
    }
}

/** Dart embeds a view, and what it posted runs. */
fun FlutterEngine.embed(type: String, id: Int, args: Any?): PlatformView =
    dartCreatePlatformView(type, id, args).also { idle() }

/**
 * The WebView is taken as the first child of the view's ViewGroup.
 */
fun PlatformView.page() = Page((view as ViewGroup).getChildAt(0) as WebView)
