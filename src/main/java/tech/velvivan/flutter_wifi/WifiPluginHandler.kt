/*
 * Routes the flutter_wifi method channel. Only connect is handled, and it receives the shared
 * WifiManager and the set of SSIDs to drop on exit; every other method gets notImplemented. On
 * detach, saved networks whose quote-stripped SSID is in that set are removed, and the set is
 * emptied.
 */
package tech.velvivan.flutter_wifi

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Handles the "flutter_wifi" channel. Networks joined with joinOnce are removed when the plugin
 * detaches from the engine.
 */
class WifiPluginHandler(context: Context) : MethodChannel.MethodCallHandler,
    PluginRegistry.RequestPermissionsResultListener {

    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Holds bare SSIDs without quotes, because removal compares them after stripping the quotes
     * from saved entries; it is emptied only on detach.
     */
    private val ssidsToBeRemovedOnExit: MutableSet<String> = mutableSetOf()
    private var activity: Activity? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> connect(call, result, wifiManager, ssidsToBeRemovedOnExit)
            else -> result.notImplemented()
        }
    }

    // No permission is requested here.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean = false

    fun onDetachFromEngine() {
        // Saved SSIDs carry surrounding quotes, so a saved "\"guest\"" is compared as guest.
        wifiManager.configuredNetworks
            .filter { it.SSID.removeSurrounding("\"") in ssidsToBeRemovedOnExit }
            .forEach { wifiManager.removeNetwork(it.networkId) }
        ssidsToBeRemovedOnExit.clear()
    }
}
