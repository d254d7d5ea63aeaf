/*
 * Converts org.json trees into plain Kotlin maps and lists by mutual recursion: toMap and toList
 * each replace nested objects and arrays with converted copies and keep scalars as get returns
 * them.
 */
package tech.velvivan.flutter.flutter_genius

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtil {

    @Throws(JSONException::class)
    fun toMap(jsonObject: JSONObject): Map<String, Any> {
        val map = HashMap<String, Any>()
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // get returns JSONObject.NULL for JSON null, so such entries stay as that non-null
            // sentinel rather than Kotlin null.
            var value = jsonObject.get(key)
            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            map[key] = value
        }
        return map
    }

    @Throws(JSONException::class)
    fun toList(array: JSONArray): List<Any> {
        val list = ArrayList<Any>()
        for (i in 0 until array.length()) {
            var value = array.get(i)
            if (value is JSONArray) {
                value = toList(value)
            } else if (value is JSONObject) {
                value = toMap(value)
            }
            list.add(value)
        }
        return list
    }
}
