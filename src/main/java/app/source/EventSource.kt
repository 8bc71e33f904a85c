/*
 * Holds an EventTarget that can be replaced, or null when none is attached.
 */
package app.source

import app.sink.EventTarget

class EventSource(@JvmField var target: EventTarget?)
