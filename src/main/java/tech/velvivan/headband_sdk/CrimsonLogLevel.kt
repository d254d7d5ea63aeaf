/*
 * Log levels with codes from DEBUG 0 to NONE 4; fromInt throws NoSuchElementException for any code
 * outside that range.
 */
package tech.velvivan.headband_sdk

enum class CrimsonLogLevel(val value: Int) {
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3),
    NONE(4);

    companion object {
        fun fromInt(value: Int) = CrimsonLogLevel.values().first { it.value == value }
    }
}
