/*
 * Lifecycle stages a training session can be in, from idle to released.
 */
package tech.velvivan.train.base

enum class TrainState {
    idle,
    started,
    paused,
    resumed,
    done,
    released,
}
