package app.live.container;

import android.view.TextureView;

import app.bridge.AppContext;
import app.live.feed.FeedController;
import app.live.feed.VideoSlot;
import control.LiveController;

// One-argument room callbacks of the feed controller; the kind selects the query.
public final class RoomStateQuery extends u6.j implements t6.l_2 {
  public final FeedController roomController;
  public final int CameraSessionResult;

  public RoomStateQuery(FeedController feedController, int kind) {
    super(1);
    this.CameraSessionResult = kind;
    this.roomController = feedController;
  }

  @Override
  public final Object invoke(Object p1) {
    boolean z = false;
    switch (this.CameraSessionResult) {
      case 0: {
        boolean visible = ((Boolean) p1).booleanValue();
        this.roomController.setKeepCoversVisible(visible);
        return f6.k_2.a;
      }
      case 1: {
        String roomId = (String) p1;
        u6.i.f(roomId, "roomId");
        // Only the pager view at index 1 is checked. With no view there the answer is false.
        TextureView surface = this.roomController.pager.viewAt(1);
        if (surface != null) {
          AppContext appContext = AppContext.instance;
          boolean isRoomFor = u6.i.a(AppContext.liveController().currentRoomId, roomId);
          boolean isActiveNow = AppContext.liveController().isActive(roomId);
          LiveController liveController = AppContext.liveController();
          boolean isBoundCurrent = liveController.isActive(roomId) && liveController.activeView == surface;
          boolean isInPool = AppContext.liveController().roomPool.contains(roomId);
          boolean isBoundToThat = AppContext.liveController().isViewBound(roomId, surface);
          // True when the room is current, active and bound to this exact view, or when it is
          // pooled and bound to it. A current room bound to another view gives false.
          if (isRoomFor && isActiveNow && isBoundCurrent || isInPool && isBoundToThat) z = true;
        }
        return z;
      }
      case 2: {
        String roomId2 = (String) p1;
        u6.i.f(roomId2, "roomId");
        VideoSlot[] slots = this.roomController.pager.slots;
        int length = slots.length;
        int i = 0;
        VideoSlot videoSlot = null;
        // The first slot with a matching roomId wins. No match, or a slot without a view, gives
        // false.
        while (i < length) {
          VideoSlot videoSlot2 = slots[i];
          if (u6.i.a(videoSlot2.roomId, roomId2)) {
            videoSlot = videoSlot2;
            break;
          }
          i++;
        }
        TextureView videoView = videoSlot != null ? videoSlot.view : null;
        if (videoView != null) {
          AppContext appContext2 = AppContext.instance;
          if (AppContext.liveController().isViewBound(roomId2, videoView)) z = true;
        }
        return z;
      }
      case 3: {
        String roomId3 = (String) p1;
        u6.i.f(roomId3, "roomId");
        // Returns null, not false, for a room with no entry.
        return (Boolean) this.roomController.visibilityByRoom.get(roomId3);
      }
      default: {
        String roomId4 = (String) p1;
        u6.i.f(roomId4, "roomId");
        // Like kind 3, a room with no entry gives null.
        return (Boolean) this.roomController.flagByRoom.get(roomId4);
      }
    }
  }
}
