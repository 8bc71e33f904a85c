package app.camera

import org.json.JSONObject

object SessionJson {
    /** The object as a JavaScript literal. */
    @JvmStatic
    fun quote(json: JSONObject): String = json.toString()

    @JvmStatic
    fun normalize(json: JSONObject): String = json.toString()

    /** The session object the page keeps as window.__LIVE_SESSION__: a detached copy as the page parses it. */
    @JvmStatic
    fun build(session: JSONObject): JSONObject = JSONObject(normalize(session))
}
