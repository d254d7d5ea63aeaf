/*
 * Registers a MethodChannel named "flutter_wifi" served by one WifiPluginHandler, which is kept in
 * a static field. Both the v2 path (onAttachedToEngine) and the v1 path (registerWith) set up this
 * handler. Attaching to an activity gives the handler that activity and registers it for
 * permission results. Detaching, including for configuration changes, removes the listener and
 * clears the activity. Engine detach or view destruction calls onDetachFromEngine.
 */
package tech.velvivan.flutter_wifi

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** FlutterWifiPlugin */
class FlutterWifiPlugin : FlutterPlugin, ActivityAware {

    /**
     * The binding is kept so the listener can later be removed from the same binding it was added
     * to.
     */
    private var activityPluginBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine")
        val channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "flutter_wifi")
        // Each attach replaces the shared handler, so only the latest one is reachable.
        wifiPluginHandler = WifiPluginHandler(flutterPluginBinding.applicationContext)
            channel.setMethodCallHandler(wifiPluginHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine")
        wifiPluginHandler?.onDetachFromEngine()
    }

    override fun onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity")
        detachFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges")
        attachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity")
        attachedToActivity(binding)
    }

    /**
     * The handler receives the activity before it is registered as a permission listener.
     */
    private fun attachedToActivity(binding: ActivityPluginBinding) {
        wifiPluginHandler?.setActivity(binding.activity)
        activityPluginBinding = binding
        wifiPluginHandler?.let {
            Log.d(TAG, "addRequestPermissionsResultListener")
            binding.addRequestPermissionsResultListener(it)
        }
    }

    companion object {
        const val TAG = "FlutterWifiPlugin"

        /**
         * This field is null until one of the registration paths runs, so the safe calls before
         * then do nothing.
         */
        private var wifiPluginHandler: WifiPluginHandler? = null

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            Log.d(TAG, "registerWith")
            val messenger = registrar.messenger()
            val channel = MethodChannel(messenger, "flutter_wifi")
            wifiPluginHandler = WifiPluginHandler(registrar.activeContext())
            channel.setMethodCallHandler(wifiPluginHandler)
            // On view destruction the handler is released, and the listener returns false.
            registrar.addViewDestroyListener {
                wifiPluginHandler?.onDetachFromEngine()
                false
            }
        }

    }

    /**
     * Nothing is removed when there is no handler, and the removal needs the stored binding.
     */
    private fun detachFromActivity() {
        wifiPluginHandler?.let { handler ->
            activityPluginBinding?.removeRequestPermissionsResultListener(handler)
            handler.setActivity(null)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "onDetachedFromActivityForConfigChanges")
        detachFromActivity()
    }
}
