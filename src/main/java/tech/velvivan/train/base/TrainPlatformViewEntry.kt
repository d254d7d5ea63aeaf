/*
 * Pairs a view factory with a predicate that decides which identifiers it serves.
 */
package tech.velvivan.train.base

import android.app.Activity

data class TrainPlatformViewEntry(
    val creator: (Activity?, TrainPlatformViewParams?, TrainPlatformViewConfig?) -> BaseTrainPlatformView,
    val isMatch: (platformType:TrainIdentifier?)->Boolean,
)
