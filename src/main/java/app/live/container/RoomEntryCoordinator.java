package app.live.container;

import kotlin.jvm.functions.Function1;

/**
 * Room entry events from the page (prepare, painted, submit, cancel for an entry id); ready gets
 * whether the container accepted the event.
 */
public interface RoomEntryCoordinator {
    void onEvent(String action, String entryId, Function1 ready);
}
