package sse

import chat.ChatStreamListener

/**
 * Parses a server-sent event stream line by line: `event:` sets the type (default "message"),
 * `data:` lines are joined with newlines, a blank line dispatches the event, `:` starts a comment,
 * other fields are ignored.
 */
class EventStreamParser(private val listener: ChatStreamListener) {
    private var type: String? = null
    private val data = StringBuilder()
    private var hasData = false

    fun feedLine(line: String) {
        if (line.isEmpty()) {
            if (hasData) listener.onEvent(type ?: "message", data.toString())
            type = null
            data.setLength(0)
            hasData = false
            return
        }
        if (line.startsWith(":")) return
        val colon = line.indexOf(':')
        val field = if (colon < 0) line else line.substring(0, colon)
        val value = if (colon < 0) "" else line.substring(colon + 1).removePrefix(" ")
        when (field) {
            "event" -> type = value
            "data" -> {
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
        }
    }
}
