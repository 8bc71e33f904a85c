package app.live.coord;

import app.live.feed.FeedController;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import app.live.room.RoomUtils;

import app.camera.L5_2;

/**
 * Coroutine body run when RTC stops for a room. It reports the stop, tears RTC down and puts the
 * feed back on the stopped room.
 */
public final class RtcStopAction extends m6.h_2 implements t6.p_2 {
    public final RoomInfo room;
    public final int code;
    public final LiveRoomCoordinator coordinator;

    public RtcStopAction(int code, k6.c_2 completion, LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo) {
        super(2, completion);
        this.room = roomInfo;
        this.code = code;
        this.coordinator = liveRoomCoordinator;
    }

    @Override
    public final k6.c_2 j(Object obj, k6.c_2 completion) {
        return new RtcStopAction(this.code, completion, this.coordinator, this.room);
    }

    @Override
    public final Object h(Object scope, Object completion) {
        RtcStopAction rtcStopAction = (RtcStopAction) j(scope, (k6.c_2) completion);
        f6.k_2 unit = f6.k_2.a;
        rtcStopAction.m(unit);
        return unit;
    }

    @Override
    public final Object m(Object obj) {
        l6.a coroutineSuspended = l6.a.COROUTINE_SUSPENDED;
        L5_2.b(obj);
        RoomInfo roomInfo = this.room;
        String roomId = roomInfo.id;
        String stoppedRoomId = roomInfo.id;
        int stopCode = this.code;
        // The stop is reported before any state is reset. The stop code is passed on unchanged.
        PlaybackClock.reportRtcStop(stopCode, 8, "rtc_stop", roomId, null);
        LiveRoomCoordinator liveRoomCoordinator = this.coordinator;
        FeedController feedController = liveRoomCoordinator.pager;
        // Shared RTC state is reset first, then the policy stops RTC.
        RoomUtils.resetRtc();
        liveRoomCoordinator.roomPolicy.stopRtc();
        // Only code 6002 marks the room closed in the feed. Any other code leaves it open.
        if (stopCode == 6002) {
            feedController.markRoomClosed(stoppedRoomId);
        }
        // A null current room counts as different, so the stopped room is selected again.
        RoomInfo current = feedController.getCurrentRoom();
        if (!u6.i.a(current != null ? current.id : null, stoppedRoomId)) {
            feedController.selectRoomById(stoppedRoomId);
        }
        // Covers stay visible and paging is re-enabled, so the user can swipe on after the stop.
        feedController.keepCoversVisible = true;
        feedController.pager.setScrollEnabled(true);
        return f6.k_2.a;
    }
}
