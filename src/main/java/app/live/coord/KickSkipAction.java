package app.live.coord;

import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;

import app.camera.L5_2;

public final class KickSkipAction extends m6.h_2 implements t6.p_2 {
    public final LiveRoomCoordinator coordinator;
    public final RoomInfo room;
    public final int mode;

    public KickSkipAction(int mode, k6.c_2 completion, LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo) {
        super(2, completion);
        this.coordinator = liveRoomCoordinator;
        this.room = roomInfo;
        this.mode = mode;
    }

    @Override
    public final k6.c_2 j(Object obj, k6.c_2 completion) {
        RoomInfo roomInfo = this.room;
        return new KickSkipAction(this.mode, completion, this.coordinator, roomInfo);
    }

    @Override
    public final Object h(Object scope, Object completion) {
        KickSkipAction kickSkipAction = (KickSkipAction) j(scope, (k6.c_2) completion);
        f6.k_2 unit = f6.k_2.a;
        kickSkipAction.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object obj) {
        l6.a coroutineSuspended = l6.a.COROUTINE_SUSPENDED;
        L5_2.b(obj);
        // Pages one room forward. A null result means there is no next room, so the event is
        // "kick_stay_last" and the detail is just "next=".
        RoomInfo next = this.coordinator.pager.scrollToOffset(1);
        String nextId = next != null ? next.id : null;
        PlaybackClock.reportKick(this.mode, next != null ? "kick_skip_next" : "kick_stay_last", this.room.id, "next=".concat(nextId == null ? "" : nextId));
        return f6.k_2.a;
    }
}
