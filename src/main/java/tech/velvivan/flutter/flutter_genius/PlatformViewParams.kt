/*
 * Builds view parameters from a loosely typed map: a null map gives null, and absent or wrongly
 * typed entries become null fields.
 */
package tech.velvivan.flutter.flutter_genius

data class PlatformViewParams(
    val url: String?,
    val targetInfo: Map<String, Any>?,
) {
    companion object {
        fun fromMap(map: Map<String, Any>?): PlatformViewParams? {
            if (map == null) return null

            return PlatformViewParams(
                url = map["url"] as? String,
                targetInfo = map["targetInfo"] as? Map<String, Any>,
            )
        }
    }
}
