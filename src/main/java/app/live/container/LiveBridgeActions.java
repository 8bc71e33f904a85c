/*
 * Routes two-argument callbacks from the live container into fragment actions and bridge events,
 * with the kind given at construction fixing which branch every invoke runs. Kinds 0 to 2 react to
 * feed room changes, 3 forwards any event, 4 starts an image pick, and 5 and the default branch
 * handle RTC playback becoming ready and a stream being lost. Each branch that emits to the web
 * layer reads fragment.bridge and throws an uninitialized-property exception while it is still
 * null, so those callbacks must only fire after the bridge is set up.
 */
package app.live.container;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;

import android.os.SystemClock;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;

import java.util.Map;

import app.bridge.AppContainer;
import app.live.coord.LiveRoomCoordinator;
import app.live.coord.RoomMode;
import app.live.coord.RoomSession;
import app.live.feed.FeedController;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import gift.GiftManager;
import kotlin.Result;
import logging.AppLog;
import tasks.FlagRunnable;

import static kotlin.jvm.internal.Intrinsics.checkNotNullParameter;

// Two-argument callbacks of LiveContainerFragment; the kind selects the action.
public final class LiveBridgeActions extends Lambda implements Function2 {
  public final LiveContainerFragment fragment;
  /**
   * Set at construction; values 0 through 5 select a case, and any other value falls to the
   * stream-lost branch.
   */
  public final int kind;

  public LiveBridgeActions(LiveContainerFragment fragment, int kind) {
    super(2);
    this.fragment = fragment;
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    switch (this.kind) {
      case 0: {
        RoomInfo room = (RoomInfo) p1;
        RoomSession session = (RoomSession) p2;
        checkNotNullParameter(room, "room");
        checkNotNullParameter(session, "session");
        LiveContainerFragment fragment = this.fragment;
        // Ensures the room video layer first, then reinjects the room payload and session, in that
        // order.
        fragment.ensureRoomVideoLayer();
        fragment.reinjectRoomPayload(room, session);
        return Unit.INSTANCE;
      }
      case 1: {
        RoomInfo room = (RoomInfo) p1;
        int index = ((Number) p2).intValue();
        checkNotNullParameter(room, "room");
        // The argument order is index first, then the room id, which is the reverse of the
        // callback's p1/p2 order.
        this.fragment.emitFeedIndexChanged(index, room.id);
        return Unit.INSTANCE;
      }
      case 2: {
        RoomInfo room = (RoomInfo) p1;
        int index = ((Number) p2).intValue();
        checkNotNullParameter(room, "room");
        LiveBridge bridge = this.fragment.bridge;
        if (bridge == null) {
          Intrinsics.throwUninitializedPropertyAccessException("bridge");
          throw null;
        }
        // Reports the room at this feed position as closed and not live, with the source fixed to
        // access_status.
        bridge.emitEvent("live_feed_room_closed", MapsKt.mapOf(new Pair("roomId", room.id), new Pair("index", Integer.valueOf(index)), new Pair("isLive", Boolean.FALSE), new Pair("source", "access_status")));
        return Unit.INSTANCE;
      }
      case 3: {
        String event = (String) p1;
        Map data = (Map) p2;
        checkNotNullParameter(event, "event");
        checkNotNullParameter(data, "data");
        LiveBridge bridge = this.fragment.bridge;
        if (bridge != null) {
          bridge.emitEvent(event, data);
          return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bridge");
        throw null;
      }
      case 4: {
        Unit unit = Unit.INSTANCE;
        String mime = (String) p1;
        Function2 callback = (Function2) p2;
        checkNotNullParameter(mime, "mime");
        checkNotNullParameter(callback, "callback");
        LiveContainerFragment fragment = this.fragment;
        // Only one pick may be outstanding: while a callback is pending, the new caller at once
        // gets (null, "picker busy") and is never stored, and the earlier callback keeps its slot.
        if (fragment.pendingPickCallback != null) {
          callback.invoke(null, "picker busy");
          return unit;
        }
        // Stored before the launch; when the launch succeeds it stays pending here after this
        // method returns.
        fragment.pendingPickCallback = callback;
        // A failed launch releases the pending callback.
        Object pickResult;
        try {
          fragment.pickImageLauncher.launch(mime);
          pickResult = unit;
        } catch (Throwable e) {
          // Any throwable from launch, not only exceptions, is captured as a Result failure
          // instead of propagating.
          pickResult = ResultKt.createFailure(e);
        }
        if (pickResult instanceof Result.Failure) {
          fragment.pendingPickCallback = null;
          // The released callback receives null and a fixed error message, and a later pick can
          // proceed because the slot is empty again.
          callback.invoke(null, "无法打开文件选择器");
        }
        return unit;
      }
      case 5: {
        int uid = ((Number) p1).intValue();
        String via = (String) p2;
        checkNotNullParameter(via, "via");
        AppContainer appContext = AppContainer.INSTANCE;
        String roomIdNow = AppContainer.controller().currentRoomId;
        // A missing current room becomes an empty string in both the log line and the emitted
        // event.
        if (roomIdNow == null) roomIdNow = "";
        String str = via;
        // dt is milliseconds since PlaybackClock.acceptStartedAt, or -1 when that stamp is zero or
        // negative; for example, a stamp of 10000 and an elapsedRealtime of 10250 give dt=250ms.
        // The string is built even when debug logging is off.
        String message = "RTC_PLAYBACK_READY room=" + roomIdNow + " uid=" + uid + " via=" + str + ' '
            + ("dt=" + (PlaybackClock.acceptStartedAt <= 0L ? -1L : SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms");
        if (AppLog.debugEnabled) {
          AppLog.debug("FeedAccept", message);
        }
        FeedController feedController = this.fragment.feedController;
        if (feedController != null) {
          // The feed controller hears about the first frame only when it exists; a null controller
          // is skipped silently.
          feedController.onFirstFrame(roomIdNow);
        }
        LiveRoomCoordinator coordinator = this.fragment.roomCoordinator;
        // The video layer is resynced only in ROOM mode; a null coordinator compares as null and
        // skips it.
        if ((coordinator != null ? coordinator.mode : null) == RoomMode.ROOM) {
          this.fragment.syncRoomVideoLayerForCurrentStream();
        }
        GiftManager giftManager = AppContainer.gifts();
        // Posted to the gift manager's handler instead of running here, carrying true; the
        // stream-lost branch posts the same runnable with false.
        giftManager.handler.post(new FlagRunnable(giftManager, true, 3));
        LiveBridge bridge = this.fragment.bridge;
        if (bridge != null) {
          // The state field is always the fixed value decoding.
          bridge.emitEvent("rtc_playback_ready", MapsKt.mapOf(new Pair("uid", Integer.valueOf(uid)), new Pair("roomId", roomIdNow), new Pair("state", "decoding"), new Pair("via", str)));
          return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bridge");
        throw null;
      }
      default: {
        String reason = (String) p1;
        int uid = ((Number) p2).intValue();
        checkNotNullParameter(reason, "reason");
        AppContainer appContext2 = AppContainer.INSTANCE;
        String roomIdNow = AppContainer.controller().currentRoomId;
        if (roomIdNow == null) roomIdNow = "";
        String str2 = reason;
        String message = "RTC_STREAM_LOST room=" + roomIdNow + " reason=" + str2 + ' '
            + ("dt=" + (PlaybackClock.acceptStartedAt <= 0L ? -1L : SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms");
        if (AppLog.debugEnabled) {
          AppLog.debug("FeedAccept", message);
        }
        GiftManager giftManager = AppContainer.gifts();
        giftManager.handler.post(new FlagRunnable(giftManager, false, 3));
        LiveBridge bridge = this.fragment.bridge;
        if (bridge != null) {
          Pair reasonPair = new Pair("reason", str2);
          Pair uidPair = new Pair("uid", Integer.valueOf(uid));
          String currentRoomId = AppContainer.controller().currentRoomId;
          // The roomId sent here is read from the controller again instead of reusing roomIdNow,
          // and a null is likewise mapped to an empty string.
          bridge.emitEvent("rtc_stream_lost", MapsKt.mapOf(reasonPair, uidPair, new Pair("roomId", currentRoomId != null ? currentRoomId : "")));
          return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bridge");
        throw null;
      }
    }
  }
}
