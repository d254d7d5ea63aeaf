/*
 * Bridges one Flutter platform view to a native training view over its own method channel. The
 * constructor decodes params and config and opens the channel. getView lazily asks
 * TrainPlatformViewRouter for a view and wires its listeners so that events are forwarded to Dart.
 * Incoming calls are dispatched to the view, and dispose tears both down.
 */
package tech.velvivan.train.base

import android.util.Log
import android.view.View

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class TrainPlatformView(
    viewId: Int,
    args: Any?,
    messenger: BinaryMessenger
) :
    PlatformView, MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Shared by every instance; if it is unset, the router receives a null Activity.
         */
        var activityPluginBinding: ActivityPluginBinding? = null
    }

    private var view: BaseTrainPlatformView? = null
    private var params: TrainPlatformViewParams? = null
    private var config: TrainPlatformViewConfig? = null
    private var channel: MethodChannel? = null

    init {
        // Safe casts give null for a non-map argument or a missing or non-map entry, and
        // TrainPlatformViewConfig.fromMap then returns null.
        val map = args as? Map<String, Any>
        this.params = TrainPlatformViewParams.fromMap(map?.get("params") as? Map<String, Any>)
        this.config = TrainPlatformViewConfig.fromMap(map?.get("config") as? Map<String, Any>)

        Log.d("TrainPlatformView", "$params $config")

        // The view id makes the name unique; for example, view 3 uses
        // tech_brain_co_platform_view/train_3.
        channel = MethodChannel(messenger, "tech_brain_co_platform_view/train_$viewId")
        channel?.setMethodCallHandler(this)
    }

    override fun getView(): View {
        // The first call creates and caches the view, and later calls return that same instance.
        return view ?: createView()
    }

    private fun createView(): BaseTrainPlatformView {
        val view = TrainPlatformViewRouter.create(
            activityPluginBinding?.activity,
            params,
            config
        )
        // Each callback forwards under a fixed method name; once dispose nulls the channel, these
        // calls do nothing.
        view.trainStateListener = object : TrainStateListener {
            override fun onTrainStart() {
                channel?.invokeMethod("onTrainStart", null)
            }

            override fun onTrainPause() {
                channel?.invokeMethod("onTrainPause", null)
            }

            override fun onTrainResume() {
                channel?.invokeMethod("onTrainResume", null)
            }

            override fun onTrainDone(params: Map<String, Any>) {
                channel?.invokeMethod("onTrainDone", params)
            }

            override fun onTrainRelease() {
                channel?.invokeMethod("onTrainRelease", null)
            }
        }
        view.resourceLoadListener = object : ResourceLoadListener {
            override fun onLoadSuc() {
                channel?.invokeMethod("resourceLoadSuc", null)
            }

            override fun onProgress(progress: Double) {
                // Progress is sent as a map under the key progress, while a failure sends the bare
                // message string.
                channel?.invokeMethod("resourceLoadProgress", mapOf("progress" to progress))
            }

            override fun onLoadFail(message: String) {
                channel?.invokeMethod("resourceLoadFail", message)
            }
        }
        this.view = view
        return view
    }

    override fun dispose() {
        view?.dispose()
        view = null
        // Clearing the handler stops Dart calls from reaching this disposed instance.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Calls made before getView are dropped because view is null. Arguments must be exact enum
     * names or Doubles, or valueOf or the cast throws. Unknown methods get a not-implemented reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "changeTrainState" -> {
                view?.changeTrainState(TrainState.valueOf(call.arguments as String))
            }
            "onHeadbandStateChanged" -> {
                view?.onHeadbandStateChanged(HeadbandState.valueOf(call.arguments as String))
            }
            "onHeadbandValueChanged" -> {
                view?.onHeadbandValueChanged(call.arguments as Double)
            }
            "changeVolume" -> {
                view?.changeVolume(call.arguments as Double)
            }
            "loadResource" -> {
                view?.loadResource()
            }
            else -> return result.notImplemented()
        }
        // Recognised methods reply success even when view is null and nothing ran.
        result.success(null)
    }


}
