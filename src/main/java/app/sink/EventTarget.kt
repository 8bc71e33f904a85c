/*
 * A single-method callback that receives each FrameEvent delivered to it.
 */
package app.sink

import app.frame.FrameEvent

fun interface EventTarget {
    fun deliver(event: FrameEvent)
}
