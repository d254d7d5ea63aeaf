/*
 * Holds the inputs for building a platform view and rebuilds them from an untyped map, converting
 * each resource entry into a typed model.
 */
package tech.velvivan.train.base

data class TrainPlatformViewParams(
    val identifier: TrainIdentifier?,
    val level: Int?,
    val duration: Int?,
    val resources: List<TrainResModel> = emptyList(),
    val paramsExtra: Map<String,Any>?
) {

    companion object {

        fun fromMap(map: Map<String, Any>?): TrainPlatformViewParams? {
            if (map == null) {
                return null
            }
            val resourceList = map["resources"] as? List<*>
            // Identifier and each resource's type and url use unsafe casts, so a missing or
            // non-string value throws; level, duration and paramsExtra become null instead.
            return TrainPlatformViewParams(
                TrainIdentifier.valueOf(map["identifier"] as String),
                map["level"] as? Int,
                map["duration"] as? Int,
                resourceList?.map {
                    val entryMap = it as Map<*, *>
                    val type = TrainResType.valueOf(entryMap["type"] as String)
                    val url = entryMap["url"] as String
                    TrainResModel(type, url)
                } ?: emptyList(),
                map["paramsExtra"] as? Map<String, Any>
            )
        }
    }
}
