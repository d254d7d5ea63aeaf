/*
 * Connection and contact states with codes 0 to 6; the plugin's setState converts Dart integers
 * through fromInt, which throws for others.
 */
package tech.velvivan.headband_sdk

enum class HeadbandState(val value: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    NO_CONTACT(2),
    CONTACTING(3),
    CONTACT_UPSIDE_DOWN(4),
    CONTACTED(5),
    ANALYZED(6);

    companion object {
        fun fromInt(value: Int) = HeadbandState.values().first { it.value == value }
    }
}
