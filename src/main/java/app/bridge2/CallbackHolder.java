/*
 * Shared mutable slot for an EventSink; while it is null, forwarded events are dropped.
 */
package app.bridge2;

import events.EventSink;

public final class CallbackHolder {

    public EventSink callback;
}
