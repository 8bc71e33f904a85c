package app.camera

import org.json.JSONObject

object JsonLongs {
    /** A long from a number or a numeric string; anything else throws. */
    @JvmStatic
    fun readLong(key: String, json: JSONObject): Long = when (val value = json.opt(key)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    } ?: throw IllegalArgumentException("$key is not a number")
}
