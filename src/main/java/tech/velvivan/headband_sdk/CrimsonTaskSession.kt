/*
 * Maps integer session codes to constants; fromInt(3) or any other unlisted code throws
 * NoSuchElementException.
 */
package tech.velvivan.headband_sdk

enum class CrimsonTaskSession(val value: Int) {
    NORMAL(0),
    FOCUS(1),
    RELAX(2);

    companion object {
        fun fromInt(value: Int) = CrimsonTaskSession.values().first { it.value == value }
    }
}
