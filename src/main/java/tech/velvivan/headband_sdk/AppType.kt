/*
 * Maps integer app codes to constants; fromInt scans values and throws NoSuchElementException when
 * no code matches.
 */
package tech.velvivan.headband_sdk

enum class AppType(val value: Int) {
    ZEN(0),
    TEACHER_RUI(1),
    CALM(2),
    WORLD(3),
    COURSE(4);

    companion object {
        fun fromInt(value: Int) = AppType.values().first { it.value == value }
    }
}
