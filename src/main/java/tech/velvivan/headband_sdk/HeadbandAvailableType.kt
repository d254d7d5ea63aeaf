/*
 * Maps integer codes to availability filters; fromInt throws NoSuchElementException when no
 * constant has the given code.
 */
package tech.velvivan.headband_sdk

enum class HeadbandAvailableType(val value: Int) {
    ALL(0),
    CRIMSON(1),
    FOCUS1(2);

    companion object {
        fun fromInt(value: Int) = HeadbandAvailableType.values().first { it.value == value }
    }
}
