/*
 * Holds display, headband, logging and volume options for a training view, decoded from the
 * Flutter creation map.
 */
package tech.velvivan.train.base

data class TrainPlatformViewConfig(
    val showTimerWidget: Boolean,
    val pauseOnNotContact: Boolean,
    val forceUseHeadbandAttention: Boolean,
    val enableLog: Boolean,
    val initialVolume: Double?
) {
    companion object {
        fun fromMap(map: Map<String, Any>?): TrainPlatformViewConfig? {
            if (map == null) {
                return null
            }
            // The four flags use hard casts, so a missing or non-Boolean value throws; only
            // initialVolume falls back to null.
            return TrainPlatformViewConfig(
                map["showTimerWidget"] as Boolean,
                map["pauseOnNotContact"] as Boolean,
                map["forceUseHeadbandAttention"] as Boolean,
                map["enableLog"] as Boolean,
                map["initialVolume"] as? Double
            )
        }
    }
}
