package app.live.coord;

import app.bridge.AppContainer;
import app.live.feed.RoomInfo;
import app.live.room.RoomUtils;

import app.camera.L5_2;

/**
 * Coroutine body that leaves a room only when nothing still uses it. The 2 given to super is its
 * arity, matching the (scope, completion) pair that h receives.
 */
public final class RoomLeaveAction extends m6.h_2 implements t6.p_2 {

    public final LiveRoomCoordinator coordinator;
    public final RoomInfo room;

    public RoomLeaveAction(LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo, k6.c_2 completion) {
        super(2, completion);
        this.coordinator = liveRoomCoordinator;
        this.room = roomInfo;
    }

    @Override
    public final k6.c_2 j(Object obj, k6.c_2 completion) {
        return new RoomLeaveAction(this.coordinator, this.room, completion);
    }

    @Override
    public final Object h(Object scope, Object completion) {
        RoomLeaveAction roomLeaveAction = (RoomLeaveAction) j(scope, (k6.c_2) completion);
        f6.k_2 unit = f6.k_2.a;
        roomLeaveAction.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object obj) {
        l6.a coroutineSuspended = l6.a.COROUTINE_SUSPENDED;
        L5_2.b(obj);
        // A room that is streaming, or still joined in the pager, is kept.
        if (!RoomUtils.isStreaming(this.room) && !this.coordinator.pager.isRoomJoined(this.room)) {
            RoomInfo roomInfo = this.room;
            AppContainer appContainer = AppContainer.INSTANCE;
            // Leave only if this is not the controller's current room and it is either warm or
            // carries a live-stream id. Any other room is left alone.
            if (!u6.i.a(AppContainer.controller().currentRoomId, roomInfo.id) && (RoomUtils.isWarm(roomInfo) || RoomUtils.isLiveStreamId(roomInfo.id))) {
                this.coordinator.roomPolicy.leaveRoom(this.room);
            }
        }
        return f6.k_2.a;
    }
}
