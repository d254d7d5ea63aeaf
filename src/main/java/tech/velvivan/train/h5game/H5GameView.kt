/*
 * Hosts an H5 game page inside a DSBridge WebView and connects it to the training platform view.
 * Native-to-page calls go through callHandler (syncPause, syncResume, setMuted). The page calls
 * back into the @JavascriptInterface methods on this view to fetch game and user data, report
 * load, start and finish, and subscribe to attention values. initTrain must run first: it loads
 * the url from paramsExtra and installs the clients that map page load progress onto the 0 to 0.8
 * share of resource progress, with onLoaded supplying 1.0. Headband values reach the page only
 * after it has called getUserAttention, which stores the handler they are streamed through.
 */
package tech.velvivan.train.h5game

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import tech.velvivan.train.base.BaseTrainPlatformView
import tech.velvivan.train.base.HeadbandState
import tech.velvivan.train.base.TrainPlatformViewConfig
import tech.velvivan.train.base.TrainPlatformViewParams
import tech.velvivan.train.base.TrainState
import tech.velvivan.flutter.flutter_genius.JsonUtil
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView
import wendu.dsbridge.OnReturnValue

class H5GameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int  = 0 ) : BaseTrainPlatformView(context, attrs, defStyleAttr) {
    companion object {
        private const val TAG = "H5GameView"
    }

    private val dWebView: DWebView by lazy {
        DWebView(context, attrs)
                .also {
                    DWebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

                    it.addJavascriptObject(this, null)
                }

    }

    init {
        addView(dWebView)
    }

    /**
     * Asks the page to resume; the Boolean the page returns is only logged.
     */
    private fun syncResume() {
        dWebView.callHandler("syncResume", object : OnReturnValue<Boolean> {
            override fun onValue(result: Boolean?) {
                printLog("syncResume $result")
            }
        })
    }

    private fun syncPause() {
        dWebView.callHandler("syncPause", object : OnReturnValue<Boolean> {
            override fun onValue(result: Boolean?) {
                printLog("syncPause $result")
            }
        })
    }

    private fun printLog(obj: Any?) {
        if (enableLog) {
            Log.d(TAG, obj?.toString())
        }
    }

    /**
     * Logging stays on when no config is set.
     */
    private val enableLog: Boolean
        get() = config?.enableLog ?: true

    override fun initTrain(params: TrainPlatformViewParams?, config: TrainPlatformViewConfig?) {
        super.initTrain(params, config)
        printLog("initTrain $params $config")

        // Throws if paramsExtra has no String under "url", so the view never starts without a page
        // to load.
        val url = params?.paramsExtra?.get("url") as? String ?: throw RuntimeException("url is null!")

        dWebView.loadUrl(url)

        dWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                printLog("onPageStarted")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                printLog("onPageFinished")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                printLog("onReceivedSslError $error")

                // Cancelling rejects the certificate error, so the load does not go on over that
                // connection.
                handler?.cancel()
            }
        })
        dWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                printLog("onProgressChanged $newProgress")

                // page loading covers up to 80%, onLoaded reports completion
                // Page load only reaches 0.8 (newProgress 50 gives 0.4, 100 gives 0.8); only
                // onLoaded reports 1.0.
                resourceLoadListener?.onProgress(newProgress * 0.8 / 100.0)
            }
        })
    }

    override fun dispose() {
        printLog("dispose")

        // Pause is sent before the WebView is torn down, while the page can still receive handler
        // calls. Cache and history are cleared before destroy, and the instance must not be used
        // after it.
        syncPause()

        dWebView.stopLoading()
        dWebView.clearCache(true)
        dWebView.clearHistory()

        dWebView.destroy()
    }

    /**
     * Only a mute flag is sent to the page; there is no channel for a volume level.
     */
    private fun setMuted(muted: Boolean) {
        dWebView.callHandler("setMuted", arrayOf(muted), object: OnReturnValue<Boolean> {
            override fun onValue(result: Boolean?) {
                printLog("setMuted $result")
            }
        })
    }

    override fun onHeadbandStateChanged(state: HeadbandState) {
        printLog("onHeadbandStateChanged $state")
    }

    override fun onHeadbandValueChanged(value: Double) {
        printLog("onHeadbandValueChanged $value")
        // Sent as an intermediate value, so the page's getUserAttention callback stays open for
        // further values. Values are dropped while focusHandler is null.
        focusHandler?.setProgressData(value)
    }

    override fun changeTrainState(target: TrainState) {
        printLog("changeTrainState target=$target")

        // Other states are ignored here.
        when (target) {
            TrainState.paused -> {
                setMuted(true)
                syncPause()
            }
            TrainState.resumed -> {
                // Resuming unmutes unless initialVolume is 0.0. For example, initialVolume 0.0
                // calls setMuted(true) before syncResume.
                val initialVolume = config?.initialVolume ?: 1.0
                changeVolume(initialVolume)
                syncResume()
            }
            else -> {}
        }
    }

    override fun changeVolume(volume: Double) {
        printLog("changeVolume volume=$volume")

        // Any nonzero volume, such as 0.3 or 1.0, unmutes fully; only exactly 0.0 mutes.
        if (volume == 0.0) {
            setMuted(true)
        } else {
            setMuted(false)
        }
    }

    override fun loadResource() {
        printLog("loadResource")

        // Reloads the page loaded by initTrain, which runs the progress callbacks again.
        dWebView.reload()
    }

    /**
     * Set by getUserAttention and read by onHeadbandValueChanged. It holds only the latest handler
     * the page supplied.
     */
    private var focusHandler: CompletionHandler<Double>? = null

    @JavascriptInterface
    fun onLoaded(arg: Any?) : String {
        printLog("onLoaded arg=$arg")

        // Completes progress at 1.0 after onProgressChanged has reached at most 0.8.
        post {
            resourceLoadListener?.onProgress(1.0)
        }

        return "onLoaded, call"
    }

    @JavascriptInterface
    fun onStart(arg: Any?) : String {
        printLog("onStart arg=$arg")

        post {
            trainStateListener?.onTrainStart()
        }

        // A zero initialVolume mutes the page as the game starts; otherwise the mute state is left
        // as it is.
        val initialVolume = config?.initialVolume ?: 1.0
        if (initialVolume == 0.0) {

            setMuted(true)

        }
        return "onStart, call"
    }

    @JavascriptInterface
    fun onFinish(arg: Any) : String {
        printLog("onFinish arg=$arg")

        // The page must pass a JSON object, because any other argument makes this cast throw. Its
        // fields are converted to a map for onTrainDone.
        val trainResultData = arg as JSONObject
        val jsonMap = JsonUtil.toMap(trainResultData)
        post {
            trainStateListener?.onTrainDone(jsonMap)
        }
        return "onFinish, $trainResultData $jsonMap"
    }

    @JavascriptInterface
    fun getUserInfo(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getUserInfo args=$args")

        // Answers with a JSON object of constant name, avatar and token fields; args are only
        // logged.
        val result = JSONObject()
        result.put("name", "Test_001")
        result.put("avatar", "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1594895469817&di=72061eb0f251672b08300559c17a6737&imgtype=0&src=http%3A%2F%2Fb-ssl.duitang.com%2Fuploads%2Fitem%2F201802%2F27%2F20180227232444_omtjy.jpeg")
        result.put("token", "tokenXXXX")
        handler.complete(result)
    }

    @JavascriptInterface
    fun getGameInfo(args: Any?, handler: CompletionHandler<Any>) {
        printLog("getGameInfo args=$args")

        // lvFrom and lvTo must be Int entries in paramsExtra and duration must be set, or the call
        // throws. skipGuide defaults to false.
        val lvFrom = params?.paramsExtra?.get("lvFrom") as? Int ?: throw RuntimeException("lvFrom is null!")
        val lvTo = params?.paramsExtra?.get("lvTo") as? Int ?: throw RuntimeException("lvTo is null!")
        val duration = params?.duration ?: throw RuntimeException("duration is null!")
        val skipGuide = params?.paramsExtra?.get("skipGuide") as? Boolean ?: false

        val result = JSONObject()
        result.put("lvFrom", lvFrom)
        result.put("lvTo", lvTo)
        // For example, a duration of 60000 is sent as 60.
        result.put("duration", duration/1000/*for seconds*/)
        result.put("skipGuide", skipGuide)
        handler.complete(result)
    }

    @JavascriptInterface
    fun getUserAttention(args: Any?, handler: CompletionHandler<Double>) {
        printLog("getUserAttention args=$args")

        //将handler缓存
        focusHandler = handler
    }
}
