/*
 * Holds one connect call's ssid; password and security are optional.
 */
package tech.velvivan.flutter_wifi

data class WifiConnectRequest(val ssid: String, val password: String?, val security: String?)
