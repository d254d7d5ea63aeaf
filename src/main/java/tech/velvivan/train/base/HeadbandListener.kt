/*
 * Receives headband connection-state changes and numeric readings as Doubles.
 */
package tech.velvivan.train.base

interface HeadbandListener {
    fun onHeadbandStateChanged(state: HeadbandState)
    fun onHeadbandValueChanged(value: Double)
}
