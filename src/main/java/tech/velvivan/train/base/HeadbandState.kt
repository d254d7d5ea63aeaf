/*
 * Headband connection stages; isContacted is true only for Contacted, not Contacting.
 */
package tech.velvivan.train.base

enum class HeadbandState {
    Disconnected, Connecting, Connected, Contacting, Contacted;

    val isContacted: Boolean
        get() = when (this) {
            Contacted -> true
            else -> false
        }
}
