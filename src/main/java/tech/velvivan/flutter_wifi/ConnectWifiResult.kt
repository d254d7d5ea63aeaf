/*
 * Tests compare replies with these codes, and one test compares against a literal 0, so the codes
 * 0 to 3 must stay fixed.
 */
package tech.velvivan.flutter_wifi

/**
 * The codes Dart receives as the answer to "connect".
 */
enum class ConnectWifiResult(val code: Int) {
    Success(0),
    Fail(1),
    EnableWifiFail(2),
    AutoSwitchAfterSuc(3)
}
