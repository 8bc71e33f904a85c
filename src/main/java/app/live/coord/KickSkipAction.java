/*
 * Coroutine body that moves the feed one room forward after a kick. It then reports the outcome to
 * PlaybackClock with the kicked room's id and the given mode. invoke builds a fresh copy through
 * create and runs it once with Unit.
 */
package app.live.coord;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;


public final class KickSkipAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LiveRoomCoordinator coordinator;
    public final RoomInfo room;
    public final int mode;

    public KickSkipAction(int mode, Continuation completion, LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo) {
        super(2, completion);
        this.coordinator = liveRoomCoordinator;
        this.room = roomInfo;
        this.mode = mode;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        RoomInfo roomInfo = this.room;
        return new KickSkipAction(this.mode, completion, this.coordinator, roomInfo);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The copy keeps mode, coordinator and room. The result of invokeSuspend is dropped and
        // Unit is returned, which is also what invokeSuspend returns here.
        KickSkipAction kickSkipAction = (KickSkipAction) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        kickSkipAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // scrollToOffset(1) yields the next room, or null when there is none. Null selects the
        // "kick_stay_last" label and a "next=" detail with no id appended. A next room with id r7
        // gives "kick_skip_next" and "next=r7".
        RoomInfo next = this.coordinator.feedController.scrollToOffset(1);
        String nextId = next != null ? next.id : null;
        PlaybackClock.reportKick(this.mode, next != null ? "kick_skip_next" : "kick_stay_last", this.room.id, "next=".concat(nextId == null ? "" : nextId));
        return Unit.INSTANCE;
    }
}
