/*
 * Maps integer language codes to constants; fromInt throws NoSuchElementException for unknown
 * codes.
 */
package tech.velvivan.headband_sdk

enum class AppLanguage(val value: Int) {
    ZhCN(0),
    EN(1),
    ES(2);

    companion object {
        fun fromInt(value: Int) = AppLanguage.values().first { it.value == value }
    }
}
