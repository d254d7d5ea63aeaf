/*
 * Hosts an H5 game in a DWebView inside a FrameLayout and relays calls both ways between the page
 * and Flutter. initParams must run first: it stores the MethodChannel, sets up the WebView, loads
 * the URL and reports load progress, success and failure to Flutter. Methods marked
 * @JavascriptInterface are reached from the page through DSBridge; most post onto the UI thread,
 * call the channel, and answer the page with Flutter's map as a JSONObject, or with no value on
 * error. Headband state and value are cached and pushed through stored handlers, so one
 * registration call from the page keeps receiving updates. closeTask, openMusic and
 * markDailyShareSuccess call handlers inside the page, and dispose tears the WebView down.
 */
package tech.velvivan.flutter.flutter_genius

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView

import io.flutter.plugin.common.MethodChannel

import org.json.JSONException
import org.json.JSONObject

internal class GeniusGameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Created on first access, which is the addView call in init, so it exists as soon as the view
     * is constructed.
     */
    private val dWebView: DWebView by lazy {
        DWebView(context, attrs).apply {
            // Content debugging is a process-wide switch: it is turned on only when the app is
            // built debuggable, and it then applies to every WebView in the app.
            DWebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            // A null namespace exposes the @JavascriptInterface methods below to the page under
            // their bare names.
            addJavascriptObject(this@GeniusGameView, null)
        }
    }

    init {
        addView(dWebView)
    }

    /**
     * Stays null until initParams; every channel?. call before that is silently dropped.
     */
    private var channel: MethodChannel? = null

    fun initParams(methodChannel: MethodChannel?, params: PlatformViewParams) {
        printLog("initParams $params")
        channel = methodChannel

        dWebView.settings.apply {
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            domStorageEnabled = true
            databaseEnabled = true

            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // A null url loads an empty string instead of throwing.
        dWebView.loadUrl(params.url ?: "")

        dWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                printLog("onPageStarted")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                printLog("onPageFinished")
                methodChannel?.invokeMethod("webLoadingSuccess", null)
            }

            // The callback fires only when the page cannot be loaded at all. Flutter then gets the
            // description, or an empty string if there is none.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                printLog("onReceivedError, failingUrl = $failingUrl description = $description")
                methodChannel?.invokeMethod("webLoadingFailed", description ?: "")
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                Log.d("onReceivedSslError", "error = $error")
                // Cancelling aborts the load on any certificate error, so a page with a bad
                // certificate never loads.
                handler?.cancel()
            }
        }

        dWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                printLog("onProgressChanged $newProgress")
                // newProgress runs from 0 to 100 and is sent as a map, for example {progress=42}.
                methodChannel?.invokeMethod("webLoadingProgress", mapOf("progress" to newProgress))
            }

        }
    }

    /**
     * Call this last: after destroy() the WebView must not be used again, and clearCache(true)
     * also deletes the app-wide disk cache shared by all its WebViews.
     */
    fun dispose() {
        printLog("dispose")
        dWebView.apply {
            stopLoading()
            clearCache(true) // 清除缓存
            clearHistory()
            destroy()
        }

    }

    /**
     * Defaults to DISCONNECTED until Flutter reports a state, so a page that registers early sees
     * disconnected.
     */
    private var headbandState: HeadbandState = HeadbandState.DISCONNECTED
    fun onHeadbandStateChanged(state: HeadbandState) {
        printLog("onHeadbandStateChanged $state")
        this.headbandState = state
        // setProgressData sends the value without finishing the JS call, so the same stored
        // handler can deliver every later change.
        headbandStateHandler?.setProgressData(state.value)
    }

    private var headbandStateHandler: CompletionHandler<Int>? = null

    /**
     * Starts at 0.0, which is what the page receives if it registers before Flutter sends any
     * value.
     */
    private var headbandValue: Double = 0.0
    private var headbandValueHandler: CompletionHandler<Double>? = null

    fun onHeadbandValueChanged(value: Double) {
        printLog("onHeadbandValueChanged $value")
        this.headbandValue = value
        headbandValueHandler?.setProgressData(value)
    }

    fun closeTask() {
        printLog("closeTask")
        // The null cast picks the overload that takes an argument array, so the handler is called
        // with no arguments and no reply is awaited.
        dWebView.callHandler("closeTask", null as Array<Any>?)
    }

    fun openMusic() {
        printLog("openMusic")
        dWebView.callHandler("openMusic", null as Array<Any>?)
    }

    fun markDailyShareSuccess() {
        printLog("markDailyShareSuccess")
        dWebView.callHandler("markDailyShareSuccess", null as Array<Any>?)
    }

    /**
     * Always true, so every non-null message is logged; printLog ignores null messages.
     */
    private val enableLog: Boolean
        get() = true

    private fun printLog(o: Any?) {
        if (enableLog) {
            if (o != null) {
                Log.d(TAG, o.toString())
            }
        }
    }

    /**
     * DSBridge calls this off the UI thread, so the channel call is posted to the UI thread. The
     * JS call completes at once, without waiting for Flutter.
     */
    @JavascriptInterface
    fun gameLoadingProgress(args: Any?, handler: CompletionHandler<Int>) {
        printLog("gameLoadingProgress, args = $args")
        post {
            channel?.invokeMethod("gameLoadingProgress", args)
        }
        handler.complete()
    }

    @JavascriptInterface
    fun gameLoadingFailed(args: Any?, handler: CompletionHandler<Int>) {
        printLog("gameLoadingFailed, args = $args")
        post {
            channel?.invokeMethod("gameLoadingFailed", args)
        }
        handler.complete()
    }

    @JavascriptInterface
    fun gameLoadingSuccess(args: Any?, handler: CompletionHandler<Int>) {
        printLog("gameLoadingSuccess, args = $args")
        post {
            channel?.invokeMethod("gameLoadingSuccess", args)
        }
        handler.complete()
    }

    /**
     * The handler is kept open rather than completed, so the page receives every later state
     * change. A second registration replaces the first.
     */
    @JavascriptInterface
    fun handlerHeadbandState(args: Any?, handler: CompletionHandler<Int>) {
        printLog("handlerHeadbandState, args=$args")
        headbandStateHandler = handler
        // 告知H5现在头环的连接状态
        onHeadbandStateChanged(headbandState)
    }

    /**
     * The page's handler is kept open in the same way, and it gets the cached value at once
     * instead of waiting for the next reading.
     */
    @JavascriptInterface
    fun handlerHeadbandValue(args: Any?, handler: CompletionHandler<Double>) {
        printLog("handlerHeadbandValue, args=$args")
        headbandValueHandler = handler
        // 告知H5头环当前有效专注度值
        onHeadbandValueChanged(this.headbandValue)
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getUserId(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getUserId")
        post {
            channel?.invokeMethod("getUserId", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val json = JSONObject(result as Map<*, *>)
                    Log.d(TAG, "getUserId success, $json")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getUserInfo(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getUserInfo args=$args")
        post {
            channel?.invokeMethod("getUserInfo", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // A null result becomes an empty map, so the page gets {} instead of a failed
                    // cast.
                    val json = JSONObject((result as Map<*, *>?) ?: emptyMap<String, Any>())
                    Log.d(TAG, "getUserInfo success")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getToken(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getToken args=$args")
        post {
            channel?.invokeMethod("getToken", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // As in getUserInfo, a null result is sent back to the page as an empty
                    // JSONObject.
                    val json = JSONObject((result as Map<*, *>?) ?: emptyMap<String, Any>())
                    Log.d(TAG, "getToken success")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun loadImageAsync(args: Any?, handler: CompletionHandler<Any>) {
        printLog("loadImageAsync args=$args")
        post {
            // Unlike the other getters, this one passes the page's args through to Flutter
            // unchanged.
            channel?.invokeMethod("loadImageAsync", args, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val json = JSONObject(result as Map<*, *>)
                    Log.d(TAG, "loadImageAsync success, $json")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getGameInfo(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getGameInfo args=$args")
        post {
            // No arguments are sent to Flutter; the page's args are only logged.
            channel?.invokeMethod("getGameInfo", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val json = JSONObject(result as Map<*, *>)
                    Log.d(TAG, "getGameInfo success, $json")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun getTasks(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getTasks args=$args")
        post {
            // Same request-and-reply path as getGameInfo, under the method name getTasks.
            channel?.invokeMethod("getTasks", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val json = JSONObject(result as Map<*, *>)
                    Log.d(TAG, "getTasks success, $json")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @Throws(JSONException::class)
    @JavascriptInterface
    fun receiveReward(args: Any?, handler: CompletionHandler<Any>) {
        printLog("receiveReward args=$args")
        post {
            // The page must send a JSONObject. It is turned into a map through JsonUtil.toMap
            // because the channel codec carries maps, not JSONObject.
            channel?.invokeMethod("receiveReward", JsonUtil.toMap(args as JSONObject), object : MethodChannel.Result {
                override fun success(result: Any?) {
                    val json = JSONObject(result as Map<*, *>)
                    Log.d(TAG, "receiveReward success, $json")
                    handler.complete(json)
                }

                override fun error(code: String, message: String?, details: Any?) {
                    Log.e(TAG, "error=$code, $message, $details")
                    handler.complete()
                }

                override fun notImplemented() {
                    Log.w(TAG, "notImplemented")
                    handler.complete()
                }
            })
        }
    }

    @JavascriptInterface
    fun executeTask(args: Any?, handler: CompletionHandler<Any>) {
        printLog("executeTask, args=$args")
        post {
            // Fire-and-forget: the page's object goes to Flutter as a map, and the JS call
            // completes immediately without any result.
            channel?.invokeMethod("executeTask", JsonUtil.toMap(args as JSONObject))
        }
        handler.complete()
    }

    companion object {
        /**
         * Shared tag for every log line written by this view.
         */
        private const val TAG = "GeniusGameView"
    }

}
