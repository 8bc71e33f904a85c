/*
 * Holds the saved state of one suspended LiveRoomCoordinator.enterSessionOnly call and resumes it.
 * The label, L$ fields, I$0 and Z$ fields carry its values between suspensions, and this$0 keeps
 * the coordinator to call back into.
 */
package app.live.coord;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import app.live.feed.RoomInfo;

/** Suspension state of LiveRoomCoordinator.enterSessionOnly. */
public final class CoordinatorContinuation extends ContinuationImpl {
    public int label;
    public LiveRoomCoordinator L$0;
    public RoomInfo L$1;
    public Object L$2;
    public int I$0;
    public boolean Z$0;
    public boolean Z$1;
    public Object result;
    public final LiveRoomCoordinator this$0;

    public CoordinatorContinuation(LiveRoomCoordinator liveRoomCoordinator, ContinuationImpl completion) {
        super(completion);
        this.this$0 = liveRoomCoordinator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The result is stored and the sign bit of label is set before enterSessionOnly is
        // re-entered with this object as its continuation. The other arguments are passed as null,
        // 0 and false.
        this.label |= Integer.MIN_VALUE;
        return LiveRoomCoordinator.enterSessionOnly(this.this$0, null, 0, false, null, this);
    }
}
