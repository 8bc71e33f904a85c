package app.live.coord;

import app.bridge.AppContainer;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import app.live.player.LiveController;
import app.live.room.RoomUtils;
import app.logging.AppLog;

import app.camera.L5_2;

/**
 * One class holds two coroutine bodies, chosen by variant. The constructor's argument order
 * decides which one: room first gives 0, sessionOnly first gives 1.
 */
public final class RoomUpgradeAction extends m6.h_2 implements t6.l_2 {
    /** 0: upgrade to the room, 1: renew the enter token. */
    public final int variant;
    public final RoomInfo room;
    public final LiveRoomCoordinator coordinator;
    public final boolean sessionOnly;
    public final RoomSession session;

    public RoomUpgradeAction(RoomInfo roomInfo, LiveRoomCoordinator liveRoomCoordinator, boolean sessionOnly, RoomSession roomSession, k6.c_2 completion) {
        super(1, completion);
        this.variant = 0;
        this.room = roomInfo;
        this.coordinator = liveRoomCoordinator;
        this.sessionOnly = sessionOnly;
        this.session = roomSession;
    }

    public RoomUpgradeAction(boolean sessionOnly, LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo, RoomSession roomSession, k6.c_2 completion) {
        super(1, completion);
        this.variant = 1;
        this.sessionOnly = sessionOnly;
        this.coordinator = liveRoomCoordinator;
        this.room = roomInfo;
        this.session = roomSession;
    }

    /**
     * Builds a fresh instance with the same variant and runs it at once with the given completion.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0: {
                k6.c_2 completion = (k6.c_2) obj;
                return new RoomUpgradeAction(this.room, this.coordinator, this.sessionOnly, this.session, completion).m(f6.k_2.a);
            }
            default: {
                k6.c_2 completion = (k6.c_2) obj;
                return new RoomUpgradeAction(this.sessionOnly, this.coordinator, this.room, this.session, completion).m(f6.k_2.a);
            }
        }
    }

    @Override
    public final Object m(Object obj) {
        int variant = this.variant;
        boolean inPlace = false;
        boolean sameRoomJoined = true;
        switch (variant) {
            case 0: {
                l6.a coroutineSuspended = l6.a.COROUTINE_SUSPENDED;
                L5_2.b(obj);
                AppContainer appContainer = AppContainer.INSTANCE;
                // A live room that is not the current one is left before the upgrade.
                if (!u6.i.a(AppContainer.controller().currentRoomId, this.room.id) && RoomUtils.isLiveRoom(this.room)) {
                    this.coordinator.roomPolicy.leaveRoom(this.room);
                }
                boolean sessionOnly = this.sessionOnly;
                String targetRoomId = this.room.id;
                String currentRoomId = AppContainer.controller().currentRoomId;
                boolean joined = AppContainer.controller().joined;
                boolean liveRoom = RoomUtils.isLiveRoom(this.room);
                RoomInfo roomInfo = this.room;
                boolean sameRoom = u6.i.a(AppContainer.controller().currentRoomId, roomInfo.id);
                // allowInPlace is 1 only if the current room is the target and the room is joined,
                // live, or sessionOnly is set. For example, a same room that is not joined and not
                // live gives 1 with sessionOnly and 0 without it.
                int allowInPlace = !u6.i.a(currentRoomId, targetRoomId) || !joined && !liveRoom && !sameRoom
                        || !sessionOnly && !joined && !liveRoom ? 0 : 1;
                RoomUtils roomPolicy = this.coordinator.roomPolicy;
                RoomSession roomSession = this.session;
                String appId = AppContainer.config().appId;
                // With no app id, nothing is joined and false is returned.
                if (D6.f_2.w(appId)) {
                    AppLog.error("LivePlayer", "agora appId missing on upgrade", null);
                } else if (!D6.f_2.w(roomSession.token) && !D6.f_2.w(roomSession.channel)) {
                    // The policy is pointed at the session room before any join.
                    roomPolicy.roomId = roomSession.roomId;
                    boolean sessionRoomCurrent = u6.i.a(AppContainer.controller().currentRoomId, roomSession.roomId);
                    // Rejoin in place only when allowed, the session room is current and the
                    // controller is joined. Otherwise a full joinChannel runs and inPlace stays
                    // false.
                    if (allowInPlace == 0 || !sessionRoomCurrent || !AppContainer.controller().joined) {
                        sameRoomJoined = false;
                    }
                    if (sameRoomJoined) {
                        LiveController controller = AppContainer.controller();
                        inPlace = controller.rejoinInPlace(roomSession.uid, roomSession.hostUid, roomSession.roomId, roomSession.token, roomSession.channel, appId);
                    } else {
                        LiveController controller = AppContainer.controller();
                        controller.joinChannel(roomSession.uid, roomSession.hostUid, roomSession.roomId, roomSession.token, roomSession.channel, appId);
                    }
                    AppLog.info("LivePlayer",
                            "upgradeToRoom room=" + roomSession.roomId + " inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined + " sameRoom="
                            + sessionRoomCurrent + " renderable=" + AppContainer.controller().isRenderable() + " warms=" + AppContainer.controller().engine.warmCount() + " hostUid=" + roomSession.hostUid);
                    String upgradedRoomId = roomSession.roomId;
                    String activeRoomId = AppContainer.controller().currentRoomId;
                    PlaybackClock.reportUpgrade("upgrade_to_room", null, 0, upgradedRoomId, activeRoomId == null ? "" : activeRoomId, null, AppContainer.controller().isRenderable(),
                            AppContainer.controller().hasLiveStream(roomSession.roomId),
                            "inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined + " warms=" + AppContainer.controller().engine.warmCount(), 102);
                } else {
                    AppLog.error("LivePlayer", "upgrade missing channel/token room=" + roomSession.roomId, null);
                }
                // True only if an in-place rejoin succeeded.
                return inPlace;
            }
            default: {
                l6.a coroutineSuspended = l6.a.COROUTINE_SUSPENDED;
                L5_2.b(obj);
                // A sessionOnly live-stream room skips renewal and returns true, since
                // sameRoomJoined keeps its initial value.
                if (this.sessionOnly && RoomUtils.isLiveRoom(this.room.id)) {
                    AppLog.info("LiveRoomCoord", "sessionOnly skip renewEnterToken — live stream room=" + this.room.id);
                } else {
                    RoomSession roomSession = this.session;
                    AppContainer appContainer = AppContainer.INSTANCE;
                    String appId = AppContainer.config().appId;
                    // Renewal needs the app id, token and channel, the session room as current
                    // room, a joined controller, and either a renderable or a warmed player.
                    // Otherwise false is returned.
                    if (!D6.f_2.w(appId) && !D6.f_2.w(roomSession.token) && !D6.f_2.w(roomSession.channel)
                            && u6.i.a(AppContainer.controller().currentRoomId, roomSession.roomId) && AppContainer.controller().joined
                            && (AppContainer.controller().isRenderable() || AppContainer.controller().isWarmed)) {
                        LiveController controller = AppContainer.controller();
                        inPlace = controller.rejoinInPlace(roomSession.uid, roomSession.hostUid, roomSession.roomId, roomSession.token, roomSession.channel, appId);
                        // A failed rejoin still counts as renewed while the room's live stream is
                        // present.
                        if (!inPlace && AppContainer.controller().hasLiveStream(roomSession.roomId)) {
                            AppLog.warn("LivePlayer", "renewEnterToken keep live stream room=" + roomSession.roomId, null);
                            inPlace = true;
                        } else {
                            AppLog.info("LivePlayer", "renewEnterToken room=" + roomSession.roomId + " renewed=" + inPlace);
                        }
                    }
                    sameRoomJoined = inPlace;
                }
                return sameRoomJoined;
            }
        }
    }
}
