package app.json

import org.json.JSONObject

object JsonUtils {
    /** An int from a number or a numeric string; 0 otherwise. */
    @JvmStatic
    fun getInt(key: String, json: JSONObject): Int = when (val value = json.opt(key)) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: 0
        else -> 0
    }
}
