/*
 * Keeps a process-wide list of view entries; register them before calling create, which asks each
 * in registration order and builds the first match.
 */
package tech.velvivan.train.base

import android.app.Activity

object TrainPlatformViewRouter {

    private val entries :MutableList<TrainPlatformViewEntry> = mutableListOf()

    fun register(vararg entry: TrainPlatformViewEntry){
        entries.addAll(entry)
    }

    fun create(
        activity: Activity?,
        params: TrainPlatformViewParams?,
        config: TrainPlatformViewConfig?
    ): BaseTrainPlatformView {
        // With no matching entry, a RuntimeException naming the identifier is thrown.
        val entry = entries.firstOrNull {
            it.isMatch(params?.identifier)
        } ?: throw RuntimeException ("未找到匹配的 TrainPlatformViewEntry params.courseType=${params?.identifier}")
        return entry.creator(activity, params, config)
    }
}
