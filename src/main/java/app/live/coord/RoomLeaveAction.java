/*
 * Decides on a coroutine whether a room should be released from the player, and calls the player's
 * leaveRoom only when every guard in invokeSuspend passes. invoke copies the action through create
 * and runs it once, returning Unit.
 */
package app.live.coord;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

import app.bridge.AppContainer;
import app.live.feed.RoomInfo;
import app.live.room.RoomUtils;


/**
 * Coroutine body that leaves a room only when nothing still uses it. The 2 given to super is its
 * arity, matching the (scope, completion) pair that invoke receives.
 */
public final class RoomLeaveAction extends SuspendLambda implements Function2<Object, Object, Object> {

    public final LiveRoomCoordinator coordinator;
    public final RoomInfo room;

    public RoomLeaveAction(LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo, Continuation completion) {
        super(2, completion);
        this.coordinator = liveRoomCoordinator;
        this.room = roomInfo;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new RoomLeaveAction(this.coordinator, this.room, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RoomLeaveAction roomLeaveAction = (RoomLeaveAction) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        roomLeaveAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // A room that is still streaming, or that the feed controller still reports as joined, is
        // kept as is.
        if (!RoomUtils.isStreaming(this.room) && !this.coordinator.feedController.isRoomJoined(this.room)) {
            RoomInfo roomInfo = this.room;
            // Even past the first check, the room is left only if it is not the controller's
            // current room and it is either warm or has a live stream id. A room that is neither
            // warm nor has a live stream id is left untouched.
            if (!Intrinsics.areEqual(AppContainer.controller().currentRoomId, roomInfo.id) && (RoomUtils.isWarm(roomInfo) || RoomUtils.isLiveStreamId(roomInfo.id))) {
                this.coordinator.player.leaveRoom(this.room);
            }
        }
        return Unit.INSTANCE;
    }
}
