/*
 * Headband models by integer code, NONE being 0 and FlutterGlobalHeadband's default; fromInt
 * throws on unknown codes.
 */
package tech.velvivan.headband_sdk

enum class HeadbandType(val value: Int) {
    NONE(0),
    FOCUS1(1),
    CRIMSON(2);

    companion object {
        fun fromInt(value: Int) = HeadbandType.values().first { it.value == value }
    }
}
