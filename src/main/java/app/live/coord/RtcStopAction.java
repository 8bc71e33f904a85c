/*
 * Coroutine body that handles an RTC stop for one room. It reports the stop, tears down RTC in the
 * shared state and in the player, and marks the room closed for one stop code. It then brings the
 * feed back to that room and re-enables covers and paging. invoke copies it through create and
 * runs it once, returning Unit.
 */
package app.live.coord;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

import app.live.feed.FeedController;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import app.live.room.RoomUtils;


public final class RtcStopAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final RoomInfo room;
    public final int code;
    public final LiveRoomCoordinator coordinator;

    public RtcStopAction(int code, Continuation completion, LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo) {
        super(2, completion);
        this.room = roomInfo;
        this.code = code;
        this.coordinator = liveRoomCoordinator;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new RtcStopAction(this.code, completion, this.coordinator, this.room);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RtcStopAction rtcStopAction = (RtcStopAction) create(scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        rtcStopAction.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        RoomInfo roomInfo = this.room;
        String roomId = roomInfo.id;
        String stoppedRoomId = roomInfo.id;
        int stopCode = this.code;
        // The report is sent before any teardown, so it goes out even if a later step throws.
        PlaybackClock.reportRtcStop(stopCode, 8, "rtc_stop", roomId, null);
        LiveRoomCoordinator liveRoomCoordinator = this.coordinator;
        FeedController feedController = liveRoomCoordinator.feedController;
        // Shared RTC state is reset first, then the player stops RTC.
        RoomUtils.resetRtc();
        liveRoomCoordinator.player.stopRtc();
        // Only code 6002 closes the room in the feed; any other code leaves its status alone.
        if (stopCode == 6002) {
            feedController.markRoomClosed(stoppedRoomId);
        }
        RoomInfo current = feedController.getCurrentRoom();
        // The feed is moved back to the stopped room only when it shows another room or none at
        // all. With no current room, the null id differs from the stopped id, so selectRoomById
        // runs.
        if (!Intrinsics.areEqual(current != null ? current.id : null, stoppedRoomId)) {
            feedController.selectRoomById(stoppedRoomId);
        }
        // Covers stay on and paging is unlocked whether or not the selection changed.
        feedController.setKeepCovers(true);
        feedController.pager.setScrollEnabled(true);
        return Unit.INSTANCE;
    }
}
