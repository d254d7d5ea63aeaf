/*
 * Handles a Flutter "connect" request: it checks the ssid, turns Wi-Fi on if it is off, and reuses
 * the first saved network with a matching quoted SSID or adds one built from the password and
 * security arguments. It then enables that network, after first disabling every other saved
 * network on EMUI devices at API level M or above. Without isCheck it replies at once with the
 * result of enableNetwork. With isCheck it polls the current connection on the IO dispatcher and
 * replies on Main. With joinOnce the ssid is added to a set owned by the caller.
 */
package tech.velvivan.flutter_wifi

import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Method
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A success always wins; otherwise any positive matchCount gives AutoSwitchAfterSuc. For example
 * isSuccess=false with matchCount=3 gives AutoSwitchAfterSuc, while null or 0 gives Fail, so the
 * non-checking path can only return Success or Fail.
 */
internal fun getConnectResultCode(isSuccess: Boolean, matchCount: Int? = null): Int {
    if (isSuccess) {
        return ConnectWifiResult.Success.code
    }
    // the network was matched at least once before switching away
    if (matchCount != null && matchCount > 0) {
        return ConnectWifiResult.AutoSwitchAfterSuc.code
    }
    return ConnectWifiResult.Fail.code
}

fun connect(
    call: MethodCall,
    result: MethodChannel.Result,
    wifiManager: WifiManager,
    ssidsToBeRemovedOnExit: MutableSet<String>) {
    val ssid = call.argument<String>("ssid")
    // A blank ssid is reported through result.error rather than as a result code.
    if (ssid.isNullOrBlank()) {
        result.error("参数错误", "ssid不能为空", null)
        return
    }

    val password = call.argument<String>("password")
    val security = call.argument<String>("security")
    val isCheck = call.argument<Boolean>("isCheck") ?: false
    val joinOnce = call.argument<Boolean>("joinOnce") ?: false
    Log.d(FlutterWifiPlugin.TAG, "WifiPluginHandler.connect " + call.arguments)

    // turn on WIFI if needed
    if (!wifiManager.isWifiEnabled) {
        // If Wi-Fi cannot be enabled, the reply is EnableWifiFail and no network is touched.
        val wifiEnabled = wifiManager.setWifiEnabled(true)
        Log.d(FlutterWifiPlugin.TAG, "Wi-Fi未开启，先开启Wi-Fi wifiEnabled=$wifiEnabled")
        if (!wifiEnabled) {
            result.success(ConnectWifiResult.EnableWifiFail.code)
            return
        }
    }

    // The ssid is recorded before the attempt, so it stays in the set even if the connection later
    // fails.
    if (joinOnce) {
        ssidsToBeRemovedOnExit.add(ssid)
    }

    // Saved SSIDs are stored wrapped in double quotes, so the comparison uses the quoted form; an
    // existing entry is reused as is, without the new password.
    val existingConfig = wifiManager.configuredNetworks.firstOrNull {
        it.SSID == "\"$ssid\""
    }
    // addNetwork returns -1 on failure; that id still reaches enableNetwork, and the polling check
    // treats -1 as never matching.
    val netId =
            existingConfig?.networkId ?: wifiManager.addNetwork(createWifiConfiguration(WifiConnectRequest(ssid, password, security)))
    // Every other saved network is disabled so the system cannot pick one of them instead of
    // netId.
    if (isEmui() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        for (config in wifiManager.configuredNetworks) {
            if (config.networkId != netId) {
                wifiManager.disableNetwork(config.networkId)
            }
        }
    }
    val enableResult = wifiManager.enableNetwork(netId, true)

    // Here the reply only says whether enableNetwork accepted the request, not whether a link came
    // up.
    if (!isCheck) {
        result.success(getConnectResultCode(enableResult))
    } else {
        // Each round waits one second and then compares the current networkId, for at most 10
        // rounds. Success needs a sixth match, and matches need not be consecutive: matches on
        // rounds 4 to 9 succeed at round 9, while only 3 matches in total give AutoSwitchAfterSuc.
        GlobalScope.launch(Dispatchers.IO) {
            var isSuccess = false
            var matchCount = 0
            var checkCount = 0
            do {
                checkCount++
                delay(1000)
                val isMatch = netId != -1 && netId == wifiManager.connectionInfo.networkId
                if (isMatch) {
                    matchCount++
                    if (matchCount > 5) {
                        isSuccess = true
                        break
                    }
                }

            } while (checkCount < 10)
            // The reply is posted back on the main dispatcher.
            withContext(Dispatchers.Main) {
                result.success(getConnectResultCode(isSuccess, matchCount))
            }
        }

    }
}

/**
 * The call is queued on the Main dispatcher and the function returns before it runs.
 */
fun runOnUiThread(call: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        call()
    }
}

private fun createWifiConfiguration(request: WifiConnectRequest): WifiConfiguration {
    val wifiConfig = WifiConfiguration().apply {
        allowedAuthAlgorithms.clear()
        allowedGroupCiphers.clear()
        allowedKeyManagement.clear()
        allowedPairwiseCiphers.clear()
        allowedProtocols.clear()
        // Characters at or below a space are trimmed from both ends before quoting, but the lookup
        // in connect uses the untrimmed ssid.
        SSID = "\"${request.ssid.trim { it <= ' ' }}\""
    }
    // Matching ignores case, a null security value counts as NONE, and any value other than WEP or
    // WPA gives an open network.
    when (request.security?.toUpperCase(Locale.getDefault()) ?: "NONE") {
        "WEP" -> {
            //加密类型为WEP
            wifiConfig.wepKeys[0] = "\"${request.password}\""
            // The quoted password goes into key slot 0, which is also the transmit key, and key
            // management stays NONE.
            wifiConfig.wepTxKeyIndex = 0
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        }
        "WPA" -> {
            //加密类型为WPA
            wifiConfig.preSharedKey = "\"${request.password}\""
            // Both the WPA and RSN protocols and both the TKIP and CCMP ciphers are allowed, so
            // one configuration serves WPA and WPA2 pre-shared keys.
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            wifiConfig.status = WifiConfiguration.Status.ENABLED
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        }
        else ->{
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
    }

    return wifiConfig
}

// HUAWEI EMUI
private fun isEmui(): Boolean {
    // The hidden SystemProperties.get is called through reflection; a missing class or method, or
    // a failed cast of the result to String, lands in the catch block and returns false.
    try {
        val clz = Class.forName("android.os.SystemProperties")
        val method: Method = clz.getDeclaredMethod("get", String::class.java)
        val result = method.invoke(clz, "ro.build.version.emui") as String
        // 属性值为空则表示不是emui系统
        if (!TextUtils.isEmpty(result)) {
            return true
        }
    } catch (e: Exception) {
        return false
    }

    return false
}
