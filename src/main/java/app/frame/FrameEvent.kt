/*
 * Carries a chat frame's type and payload to an event target.
 */
package app.frame

class FrameEvent(@JvmField val type: String, @JvmField val data: Any?)
