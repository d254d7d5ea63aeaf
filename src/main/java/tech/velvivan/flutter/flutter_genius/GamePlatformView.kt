/*
 * Backs one Flutter platform view: it parses the creation arguments into PlatformViewParams, opens
 * a method channel named after the view id, and forwards incoming calls to a lazily built
 * GeniusGameView. Building that view needs the activity binding the plugin stores in the
 * companion, so getView depends on an attached activity. dispose disposes the game view and
 * unhooks the channel.
 */
package tech.velvivan.flutter.flutter_genius

import android.util.Log
import android.view.View
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class GamePlatformView(
  viewId: Int,
  args: Any?,
  messenger: BinaryMessenger
): PlatformView, MethodChannel.MethodCallHandler {
    
    companion object {
        /**
         * Shared by every instance and written only by the plugin's activity lifecycle callbacks.
         */
        var binding: ActivityPluginBinding? = null
    }
    
    private var view: GeniusGameView? = null
    private var params: PlatformViewParams? = null
    private var channel: MethodChannel? = null
    
    init {
      params = PlatformViewParams.fromMap (args as? Map<String, Any>)
        Log.d("GamePlatformView", params.toString())
      // Each view gets its own channel; for example, view id 3 is named with the suffix genius_3.
      channel = MethodChannel(messenger, "tech_brain_co_platform_view/genius_$viewId")
      channel!!.setMethodCallHandler(this)
    }
    
    override fun getView(): View {
        val geniusView: GeniusGameView
        if (this.view === null){
          // The game view is created lazily on first request, using the attached activity
          val activity = binding!!.activity
          geniusView = GeniusGameView(activity)
          geniusView.initParams(channel, this.params!!)
          view = geniusView
        } else {
          geniusView = this.view!!
        }
        return geniusView
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "closeTask" -> {
                view?.closeTask()
            }
            "onHeadbandStateChanged" -> {
                // Arguments are cast directly, so a non-Int state or a non-Double value throws
                // ClassCastException.
                view?.onHeadbandStateChanged(HeadbandState.fromInt(call.arguments as Int))
            }
            "onHeadbandValueChanged" -> {
                view?.onHeadbandValueChanged(call.arguments as Double)
            }
            "markDailyShareSuccess" -> {
                view?.markDailyShareSuccess()
            }
            "openMusic" -> {
                view?.openMusic()
            }
            else -> return result.notImplemented()
        }
        // Known methods report success even before the game view exists, because the safe calls
        // above just skip it.
        result.success(null)
    }

    override fun dispose() {
        view?.dispose()
        // Clearing the reference means a later getView would build a fresh game view.
        view = null
        channel?.setMethodCallHandler(null)
        channel = null
    }
    
}
