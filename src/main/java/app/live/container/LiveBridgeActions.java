package app.live.container;

import android.os.SystemClock;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;

import java.util.Map;

import app.bridge.AppContext;
import app.live.coord.LiveRoomCoordinator;
import app.live.coord.RoomMode;
import app.live.coord.RoomSession;
import app.live.feed.FeedController;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import gift.GiftManager;
import logging.AppLog;
import app.camera.L5_2;
import tasks.FlagRunnable;

// Two-argument callbacks of LiveContainerFragment; the kind selects the action.
public final class LiveBridgeActions extends u6.j implements t6.p_2 {
  public final LiveContainerFragment fragment;
  public final int CameraSessionResult;

  public LiveBridgeActions(LiveContainerFragment fragment, int kind) {
    super(2);
    this.fragment = fragment;
    this.CameraSessionResult = kind;
  }

  @Override
  public final Object h(Object p1, Object p2) {
    // Each kind fixes the types of p1 and p2, and a mismatched pair fails on the casts.
    switch (this.CameraSessionResult) {
      case 0: {
        RoomInfo room = (RoomInfo) p1;
        RoomSession session = (RoomSession) p2;
        u6.i.f(room, "room");
        u6.i.f(session, "session");
        LiveContainerFragment fragment = this.fragment;
        fragment.ensureRoomVideoLayer();
        fragment.reinjectRoomPayload(room, session);
        return f6.k_2.a;
      }
      case 1: {
        RoomInfo room2 = (RoomInfo) p1;
        int index = ((Number) p2).intValue();
        u6.i.f(room2, "room");
        this.fragment.emitFeedIndexChanged(index, room2.roomId);
        return f6.k_2.a;
      }
      case 2: {
        RoomInfo room3 = (RoomInfo) p1;
        int index2 = ((Number) p2).intValue();
        u6.i.f(room3, "room");
        LiveBridge bridge = this.fragment.bridge;
        if (bridge == null) {
          u6.i.m("bridge");
          throw null;
        }
        // A closed room is reported with isLive false and source 'access_status'.
        bridge.emitEvent("live_feed_room_closed", g6.u_2.d(new f6.d_2("roomId", room3.roomId), new f6.d_2("index", Integer.valueOf(index2)), new f6.d_2("isLive", Boolean.FALSE), new f6.d_2("source", "access_status")));
        return f6.k_2.a;
      }
      case 3: {
        String event = (String) p1;
        Map data = (Map) p2;
        u6.i.f(event, "event");
        u6.i.f(data, "data");
        LiveBridge bridge2 = this.fragment.bridge;
        if (bridge2 != null) {
          bridge2.emitEvent(event, data);
          return f6.k_2.a;
        }
        u6.i.m("bridge");
        throw null;
      }
      case 4: {
        f6.k_2 unit = f6.k_2.a;
        String mime = (String) p1;
        t6.p_2 callback = (t6.p_2) p2;
        u6.i.f(mime, "mime");
        u6.i.f(callback, "callback");
        LiveContainerFragment fragment2 = this.fragment;
        // Only one pick may be pending. A second request gets null and "picker busy" at once, and
        // the first callback stays in place.
        if (fragment2.pendingPickCallback != null) {
          callback.h(null, "picker busy");
          return unit;
        }
        fragment2.pendingPickCallback = callback;
        // A failed launch releases the pending callback.
        Object pickResult;
        try {
          fragment2.pickImageLauncher.a(mime);
          pickResult = unit;
        } catch (Throwable e) {
          // Any throwable from the launch becomes a failure value instead of propagating.
          pickResult = L5_2.a(e);
        }
        if (f6.f_2.a(pickResult) != null) {
          fragment2.pendingPickCallback = null;
          callback.h(null, "无法打开文件选择器");
        }
        return unit;
      }
      case 5: {
        int uid = ((Number) p1).intValue();
        String via = (String) p2;
        u6.i.f(via, "via");
        AppContext appContext = AppContext.instance;
        String roomIdNow = AppContext.liveController().currentRoomId;
        // An unknown current room is logged and reported as the empty string.
        if (roomIdNow == null) roomIdNow = "";
        String str = via;
        // dt is the milliseconds since PlaybackClock.acceptStartedAt, or -1 when that is 0 or
        // less. For example, a start at 10000 with now at 10350 gives dt=350ms.
        String message = "RTC_PLAYBACK_READY room=" + roomIdNow + " uid=" + uid + " via=" + str + ' '
            + ("dt=" + (PlaybackClock.acceptStartedAt <= 0L ? -1L : SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms");
        if (AppLog.debugEnabled) {
          AppLog.debug("FeedAccept", message);
        }
        FeedController feedController = this.fragment.feedController;
        if (feedController != null) {
          feedController.onFirstFrame(roomIdNow);
        }
        LiveRoomCoordinator coordinator = this.fragment.roomCoordinator;
        // The video layer is resynced only in ROOM mode. A null coordinator counts as not ROOM.
        if ((coordinator != null ? coordinator.mode : null) == RoomMode.ROOM) {
          this.fragment.syncRoomVideoLayerForCurrentStream();
        }
        GiftManager giftManager = AppContext.giftManager();
        // Posted on the gift manager's handler with true here; the stream-lost path posts false.
        giftManager.handler.post(new FlagRunnable(giftManager, true, 3));
        LiveBridge bridge3 = this.fragment.bridge;
        if (bridge3 != null) {
          bridge3.emitEvent("rtc_playback_ready", g6.u_2.d(new f6.d_2("uid", Integer.valueOf(uid)), new f6.d_2("roomId", roomIdNow), new f6.d_2("state", "decoding"), new f6.d_2("via", str)));
          return f6.k_2.a;
        }
        u6.i.m("bridge");
        throw null;
      }
      default: {
        String reason = (String) p1;
        int uid2 = ((Number) p2).intValue();
        u6.i.f(reason, "reason");
        AppContext appContext2 = AppContext.instance;
        String roomIdNow2 = AppContext.liveController().currentRoomId;
        if (roomIdNow2 == null) roomIdNow2 = "";
        String str2 = reason;
        String message2 = "RTC_STREAM_LOST room=" + roomIdNow2 + " reason=" + str2 + ' '
            + ("dt=" + (PlaybackClock.acceptStartedAt <= 0L ? -1L : SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms");
        if (AppLog.debugEnabled) {
          AppLog.debug("FeedAccept", message2);
        }
        GiftManager giftManager2 = AppContext.giftManager();
        // The counterpart of the true post made when playback becomes ready.
        giftManager2.handler.post(new FlagRunnable(giftManager2, false, 3));
        LiveBridge bridge4 = this.fragment.bridge;
        if (bridge4 != null) {
          f6.d_2 reasonPair = new f6.d_2("reason", str2);
          f6.d_2 uidPair = new f6.d_2("uid", Integer.valueOf(uid2));
          // The event's roomId is read afresh, with null again sent as the empty string.
          String currentRoomId = AppContext.liveController().currentRoomId;
          bridge4.emitEvent("rtc_stream_lost", g6.u_2.d(reasonPair, uidPair, new f6.d_2("roomId", currentRoomId != null ? currentRoomId : "")));
          return f6.k_2.a;
        }
        u6.i.m("bridge");
        throw null;
      }
    }
  }
}
