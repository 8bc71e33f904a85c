/*
 * Two coroutine bodies in one class, picked by variant, that move the live controller onto a room
 * session. Variant 0 first leaves a live room that is not current. It then joins the session's
 * channel, rejoining in place when the controller already sits joined in that room, and reports
 * the outcome; it returns true only when that in-place rejoin returns true. Variant 1 renews the
 * enter token of a room the controller is already joined to. It returns true when renewal
 * succeeded, when a live stream exists for the room, or when renewal was skipped. Both read
 * controller and config state through AppContainer at each step.
 */
package app.live.coord;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

import app.bridge.AppContainer;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import rtc.LiveController;
import app.live.room.RoomUtils;
import logging.AppLog;


public final class RoomUpgradeAction extends SuspendLambda implements Function1<Object, Object> {
    /** 0: upgrade to the room, 1: renew the enter token. */
    public final int variant;
    public final RoomInfo room;
    public final LiveRoomCoordinator coordinator;
    /**
     * In variant 0 it widens when an in-place rejoin is allowed; in variant 1 it makes a live room
     * skip renewal.
     */
    public final boolean sessionOnly;
    public final RoomSession session;

    /**
     * Constructor for variant 0. The 1 given to super is the arity, matching invoke's single
     * continuation argument.
     */
    public RoomUpgradeAction(RoomInfo roomInfo, LiveRoomCoordinator liveRoomCoordinator, boolean sessionOnly, RoomSession roomSession, Continuation completion) {
        super(1, completion);
        this.variant = 0;
        this.room = roomInfo;
        this.coordinator = liveRoomCoordinator;
        this.sessionOnly = sessionOnly;
        this.session = roomSession;
    }

    /**
     * Constructor for variant 1. The boolean-first parameter order is what selects this overload
     * over the variant 0 one.
     */
    public RoomUpgradeAction(boolean sessionOnly, LiveRoomCoordinator liveRoomCoordinator, RoomInfo roomInfo, RoomSession roomSession, Continuation completion) {
        super(1, completion);
        this.variant = 1;
        this.sessionOnly = sessionOnly;
        this.coordinator = liveRoomCoordinator;
        this.room = roomInfo;
        this.session = roomSession;
    }

    @Override
    public final Object invoke(Object obj) {
        // Each call builds a new action of the same variant around the given continuation and runs
        // its body at once, returning the body's Boolean result.
        switch (this.variant) {
            case 0: {
                Continuation completion = (Continuation) obj;
                return new RoomUpgradeAction(this.room, this.coordinator, this.sessionOnly, this.session, completion).invokeSuspend(Unit.INSTANCE);
            }
            default: {
                Continuation completion = (Continuation) obj;
                return new RoomUpgradeAction(this.sessionOnly, this.coordinator, this.room, this.session, completion).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int variant = this.variant;
        // These two locals double as return values: variant 0 returns inPlace and variant 1
        // returns sameRoomJoined. Their starting values are therefore the results of the early
        // exits: false for a blank appId or a missing token or channel in variant 0, and true for
        // the sessionOnly live-room skip in variant 1.
        boolean inPlace = false;
        boolean sameRoomJoined = true;
        switch (variant) {
            case 0: {
                CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                if (!Intrinsics.areEqual(AppContainer.controller().currentRoomId, this.room.id) && RoomUtils.isLiveRoom(this.room)) {
                    this.coordinator.player.leaveRoom(this.room);
                }
                boolean sessionOnly = this.sessionOnly;
                String targetRoomId = this.room.id;
                String currentRoomId = AppContainer.controller().currentRoomId;
                boolean joined = AppContainer.controller().joined;
                boolean liveRoom = RoomUtils.isLiveRoom(this.room);
                RoomInfo roomInfo = this.room;
                boolean sameRoom = Intrinsics.areEqual(AppContainer.controller().currentRoomId, roomInfo.id);
                // allowInPlace is 0 when the controller's current room differs from the target. It
                // is also 0 when the rooms match but the controller is not joined, the room is not
                // live, and sessionOnly is false. Example with current room equal to target,
                // joined false and live false: sessionOnly true gives 1, while sessionOnly false
                // gives 0.
                int allowInPlace = !Intrinsics.areEqual(currentRoomId, targetRoomId) || !joined && !liveRoom && !sameRoom
                        || !sessionOnly && !joined && !liveRoom ? 0 : 1;
                RoomUtils player = this.coordinator.player;
                RoomSession roomSession = this.session;
                String appId = AppContainer.config().appId;
                // A blank appId, or a session without token or channel, only logs an error and
                // joins nothing, so inPlace stays false.
                if (StringsKt.isBlank(appId)) {
                    AppLog.error("LivePlayer", "agora appId missing on upgrade", null);
                } else if (!StringsKt.isBlank(roomSession.token) && !StringsKt.isBlank(roomSession.channel)) {
                    // The player is pointed at the session room before any join.
                    player.roomId = roomSession.roomId;
                    boolean sessionRoomCurrent = Intrinsics.areEqual(AppContainer.controller().currentRoomId, roomSession.roomId);
                    // The in-place path needs all three of: allowInPlace 1, the session's room
                    // being the controller's current room, and the controller joined. Any miss
                    // falls back to a full joinChannel.
                    if (allowInPlace == 0 || !sessionRoomCurrent || !AppContainer.controller().joined) {
                        sameRoomJoined = false;
                    }
                    if (sameRoomJoined) {
                        LiveController controller = AppContainer.controller();
                        // inPlace stays false after joinChannel. After rejoinInPlace it is
                        // whatever that call returns, so only a successful rejoinInPlace makes the
                        // action return true.
                        inPlace = controller.rejoinInPlace(roomSession.uid, roomSession.hostUid, roomSession.roomId, roomSession.token, roomSession.channel, appId);
                    } else {
                        LiveController controller = AppContainer.controller();
                        controller.joinChannel(roomSession.uid, roomSession.hostUid, roomSession.roomId, roomSession.channel, roomSession.token, appId);
                    }
                    AppLog.info("LivePlayer",
                            "upgradeToRoom room=" + roomSession.roomId + " inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined + " sameRoom="
                            + sessionRoomCurrent + " renderable=" + AppContainer.controller().isRenderable() + " warms=" + AppContainer.controller().engine.warmCount() + " hostUid=" + roomSession.hostUid);
                    String upgradedRoomId = roomSession.roomId;
                    String activeRoomId = AppContainer.controller().currentRoomId;
                    // The report carries the upgraded room, the controller's active room (falling
                    // back to an empty string), whether the controller renders, whether the
                    // session room has a live stream, and the join flags.
                    PlaybackClock.reportUpgrade("upgrade_to_room", null, 0, upgradedRoomId, activeRoomId == null ? "" : activeRoomId, null, AppContainer.controller().isRenderable(),
                            AppContainer.controller().hasLiveStream(roomSession.roomId),
                            "inPlace=" + inPlace + " sameRoomJoined=" + sameRoomJoined + " warms=" + AppContainer.controller().engine.warmCount(), 102);
                } else {
                    AppLog.error("LivePlayer", "upgrade missing channel/token room=" + roomSession.roomId, null);
                }
                return inPlace;
            }
            default: {
                CoroutineSingletons coroutineSuspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                // For a sessionOnly entry into a live room, renewal is skipped and the action
                // returns true, the initial value of sameRoomJoined.
                if (this.sessionOnly && RoomUtils.isLiveRoom(this.room.id)) {
                    AppLog.info("LiveRoomCoord", "sessionOnly skip renewEnterToken — live stream room=" + this.room.id);
                } else {
                    RoomSession roomSession = this.session;
                    String appId = AppContainer.config().appId;
                    // Renewal runs only when appId, token and channel are present, the controller
                    // is joined to the session's room, and that room is renderable or warmed.
                    // Otherwise inPlace stays false and the action returns false.
                    if (!StringsKt.isBlank(appId) && !StringsKt.isBlank(roomSession.token) && !StringsKt.isBlank(roomSession.channel)
                            && Intrinsics.areEqual(AppContainer.controller().currentRoomId, roomSession.roomId) && AppContainer.controller().joined
                            && (AppContainer.controller().isRenderable() || AppContainer.controller().isWarmed)) {
                        LiveController controller = AppContainer.controller();
                        inPlace = controller.rejoinInPlace(roomSession.uid, roomSession.hostUid, roomSession.roomId, roomSession.token, roomSession.channel, appId);
                        // A failed rejoin is still reported as true when the controller has a live
                        // stream for the room. The caller therefore sees true whenever such a
                        // stream exists, even if renewal failed.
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
