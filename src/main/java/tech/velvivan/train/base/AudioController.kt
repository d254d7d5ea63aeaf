/*
 * Declares one callback that sets playback volume from a Double.
 */
package tech.velvivan.train.base

interface AudioController {
    fun changeVolume(volume: Double)
}
