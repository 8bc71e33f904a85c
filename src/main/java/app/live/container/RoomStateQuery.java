/*
 * Answers per-room questions for the feed controller, with the kind chosen at construction fixing
 * which query invoke runs. Kind 0 only forwards a keep-covers flag. Kinds 1 and 2 check, through
 * the app-wide live controller, whether a room's video is bound to a pager view. Kinds 3 and 4
 * return the room's entry from the controller's roomCache and roomJoinPending.
 */
package app.live.container;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import android.view.TextureView;

import app.bridge.AppContainer;
import app.live.feed.FeedController;
import app.live.feed.VideoSlot;
import rtc.LiveController;

// One-argument room callbacks of the feed controller; the kind selects the query.
public final class RoomStateQuery extends Lambda implements Function1 {
  public final FeedController feedController;
  public final int kind;

  public RoomStateQuery(FeedController feedController, int kind) {
    super(1);
    this.kind = kind;
    this.feedController = feedController;
  }

  @Override
  public final Object invoke(Object p1) {
    boolean result = false;
    switch (this.kind) {
      case 0: {
        boolean keepCovers = ((Boolean) p1).booleanValue();
        this.feedController.setKeepCovers(keepCovers);
        return Unit.INSTANCE;
      }
      case 1: {
        String roomId = (String) p1;
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // Looks only at pager position 1; with no view there, the answer is false.
        TextureView surface = this.feedController.pager.viewAt(1);
        if (surface != null) {
          AppContainer appContext = AppContainer.INSTANCE;
          boolean isRoomFor = Intrinsics.areEqual(AppContainer.controller().currentRoomId, roomId);
          boolean isActiveNow = AppContainer.controller().isActive(roomId);
          LiveController liveController = AppContainer.controller();
          boolean isBoundCurrent = liveController.isActive(roomId) && liveController.activeView == surface;
          boolean isInPool = AppContainer.controller().roomPool.contains(roomId);
          boolean isBoundToThat = AppContainer.controller().isViewBound(roomId, surface);
          // True when the room is current, active and shown on this exact view, or when it sits in
          // the room pool and is bound to this view. For example, a pooled room bound to the view
          // counts as true even when it is not the current room.
          if (isRoomFor && isActiveNow && isBoundCurrent || isInPool && isBoundToThat) result = true;
        }
        return result;
      }
      case 2: {
        String roomId = (String) p1;
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        VideoSlot[] slots = this.feedController.pager.slots;
        int length = slots.length;
        int i = 0;
        VideoSlot videoSlot = null;
        // Linear scan in which the first slot whose roomId matches wins; with no match, videoSlot
        // stays null and the answer is false.
        while (i < length) {
          VideoSlot slot = slots[i];
          if (Intrinsics.areEqual(slot.roomId, roomId)) {
            videoSlot = slot;
            break;
          }
          i++;
        }
        TextureView videoView = videoSlot != null ? videoSlot.view : null;
        if (videoView != null) {
          AppContainer appContext2 = AppContainer.INSTANCE;
          if (AppContainer.controller().isViewBound(roomId, videoView)) result = true;
        }
        return result;
      }
      case 3: {
        String roomId = (String) p1;
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // Returns the stored value as it is, with no false default for a room that has no entry;
        // kind 4 does the same with roomJoinPending.
        return (Boolean) this.feedController.roomCache.get(roomId);
      }
      default: {
        String roomId = (String) p1;
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        return (Boolean) this.feedController.roomJoinPending.get(roomId);
      }
    }
  }
}
