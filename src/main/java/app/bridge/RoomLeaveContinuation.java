/*
 * Holds the suspended state of AppContainer.leaveRoom: roomState, room, holder, mutex and flags.
 * On resume it stores the result, sets the sign bit of flags and calls leaveRoom again on owner
 * with a null argument, passing itself as the continuation.
 */
package app.bridge;

import kotlinx.coroutines.sync.Mutex;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RoomLeaveContinuation extends ContinuationImpl {

    public RoomState roomState;

    public RoomInfo room;

    public RoomHolder holder;

    public Mutex mutex;

    public Object result;

    public int flags;

    public final AppContainer owner;

    public RoomLeaveContinuation(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return owner.leaveRoom(null, this);
    }
}
