/*
 * Tests the flutter_wifi connect call against Robolectric's shadow WifiManager, through an app
 * started lazily so each test can set up Wi-Fi first. It covers how each kind of security is
 * saved, reuse of an already saved SSID, argument errors and Wi-Fi that cannot be enabled. It also
 * covers checked connects that poll the current network and removal of joinOnce networks when the
 * activity is destroyed. The last test answers the system info channel.
 */
package tech.velvivan.flutter_wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.velvivan.focusimprove.MainActivity
import tech.velvivan.focusimprove.Reply
import tech.velvivan.focusimprove.await
import tech.velvivan.focusimprove.call
import tech.velvivan.focusimprove.launcherIntent
import tech.velvivan.focusimprove.startApp

@RunWith(RobolectricTestRunner::class)
class FlutterWifiPluginTest {
    private val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Lazy so tests can change the shadow Wi-Fi state before the app and its plugins start.
     */
    private val engine by lazy { startApp().flutterEngine!! }

    private fun connect(args: Map<String, Any?>) = engine.call("flutter_wifi", "connect", args)

    /**
     * Saved SSIDs are stored in quotes, so home is looked up as "\"home\""; single fails if it
     * finds none or several.
     */
    private fun saved(ssid: String): WifiConfiguration = wifi.configuredNetworks.single { it.SSID == "\"$ssid\"" }

    private fun connectedTo(netId: Int) =
        shadowOf(wifi).setConnectionInfo(WifiInfo.Builder().setNetworkId(netId).build())

    @Test
    fun connectSavesEachSecurityAndReusesSavedNetworks() {
        assertEquals(0, connect(mapOf("ssid" to "home", "password" to "pw", "security" to "wpa")).value)
        // The password is stored wrapped in quotes, as WPA keys are written to WifiConfiguration.
        assertEquals("\"pw\"", saved("home").preSharedKey)
        assertTrue(saved("home").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        assertTrue(shadowOf(wifi).isNetworkEnabled(saved("home").networkId))

        connect(mapOf("ssid" to "old", "password" to "key", "security" to "WEP"))
        assertEquals("\"key\"", saved("old").wepKeys[0])
        connect(mapOf("ssid" to "cafe", "security" to null))
        assertTrue(saved("cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))

        val count = wifi.configuredNetworks.size
        // A saved SSID is reused as it is: no new entry is added, and the old key pw is kept
        // despite the new password and security.
        assertEquals(0, connect(mapOf("ssid" to "home", "password" to "other", "security" to "NONE")).value)
        assertEquals(count, wifi.configuredNetworks.size)
        assertEquals("\"pw\"", saved("home").preSharedKey)
    }

    @Test
    fun connectRefusesBlankSsidAndReportsWifiThatWontTurnOn() {
        // A whitespace-only or missing ssid is answered as a channel error, not as a result code.
        assertEquals("参数错误: ssid不能为空", connect(mapOf("ssid" to " ")).error)
        assertEquals("参数错误: ssid不能为空", connect(emptyMap()).error)
        assertTrue(engine.call("flutter_wifi", "scan").notImplemented)

        wifi.isWifiEnabled = false
        // With Wi-Fi off and not modifiable, connect cannot turn it on, so it reports code 2 and
        // saves nothing.
        shadowOf(wifi).setWifiModifiable(false)
        assertEquals(ConnectWifiResult.EnableWifiFail.code, connect(mapOf("ssid" to "home")).value)
        assertTrue(wifi.configuredNetworks.isEmpty())
    }

    @Test
    fun checkedConnectSucceedsAfterSixMatchingPolls() {
        connectedTo(wifi.addNetwork(WifiConfiguration().apply { SSID = "\"home\"" }))
        val reply = Reply()
        // This uses dartInvoke directly rather than call, because the checked reply comes later
        // from polling, and await must keep running the looper until it arrives.
        engine.dartExecutor.dartInvoke("flutter_wifi", "connect", mapOf("ssid" to "home", "isCheck" to true), reply)
        assertEquals(ConnectWifiResult.Success.code, reply.await().value)
    }

    @Test
    fun checkedConnectTellsASwitchAwayFromAFailure() {
        connectedTo(wifi.addNetwork(WifiConfiguration().apply { SSID = "\"home\"" }))
        val switched = Reply()
        val never = Reply()
        engine.dartExecutor.dartInvoke("flutter_wifi", "connect", mapOf("ssid" to "home", "isCheck" to true), switched)
        engine.dartExecutor.dartInvoke("flutter_wifi", "connect", mapOf("ssid" to "cafe", "isCheck" to true), never)
        // Both checks poll while home is current. After the sleep the current network is dropped,
        // so the home check, which had matched, reports the switch. The cafe check, never current,
        // fails.
        Thread.sleep(2500)
        connectedTo(-1)
        assertEquals(ConnectWifiResult.AutoSwitchAfterSuc.code, switched.await().value)
        assertEquals(ConnectWifiResult.Fail.code, never.await().value)
    }

    @Test
    fun joinOnceNetworkIsRemovedWhenThePluginDetaches() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        val engine = controller.get().flutterEngine!!
        // This engine comes from its own controller so that destroy detaches the plugins; only
        // guest is marked joinOnce, and only guest is removed.
        engine.call("flutter_wifi", "connect", mapOf("ssid" to "guest", "joinOnce" to true))
        engine.call("flutter_wifi", "connect", mapOf("ssid" to "home"))
        controller.destroy()
        assertEquals(listOf("\"home\""), wifi.configuredNetworks.map { it.SSID })
    }

    @Test
    fun systemInfoAnswersThePlatformVersion() {
        assertEquals("Android ${Build.VERSION.RELEASE}", engine.call("flutter_system_info", "getPlatformVersion").value)
        // Only getPlatformVersion is answered on this channel.
        assertTrue(engine.call("flutter_system_info", "getBatteryLevel").notImplemented)
    }
}
