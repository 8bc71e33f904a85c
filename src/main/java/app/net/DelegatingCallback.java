/*
 * Implements several unrelated callbacks in one class, and each casts the shared target to the
 * type it works with: a coroutine continuation for okhttp results, a cached RenderTarget, a
 * JoinRoomListener, a wallet ResultHandler or a FeedController. An instance is therefore usable
 * only for the callbacks whose type matches its target. HTTP results resume a coroutine with a
 * boolean. Pager events update PlaybackClock timing fields and logs before they reach the
 * FeedController, and getOrCreateRenderInfo swaps target for a fresh RenderTarget when its inputs
 * change.
 */
package app.net;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;
import com.zb.live.sdk.feed.LiveFeedPager;

import io.agora.ValueCallBack;
import io.agora.chat.ChatRoom;

import java.io.IOException;

import app.bridge2.BridgeResult;
import app.live.container.ContainerEventHandler;
import app.live.coord.LiveRoomCoordinator;
import app.live.coord.RoomMode;
import app.live.feed.FeedController;
import app.live.feed.FeedPagerListener;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import app.camera.MultiTypeHolder;
import app.join.JoinRoomListener;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CancellableContinuation;
import logging.AppLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import render.RenderTarget;
import wallet.ResultHandler;

// Multi-purpose callback; the kind field selects what the shared members do with target.
public class DelegatingCallback implements Callback, ValueCallBack, FeedPagerListener, WalletBalanceCallback {
    public final int kind;
    /**
     * Not final because getOrCreateRenderInfo replaces it with each newly built RenderTarget.
     */
    public Object target;
    public DelegatingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        // A network failure resumes the waiting coroutine with false, unless it was already
        // resumed or cancelled.
        final CancellableContinuation continuation = (CancellableContinuation) target;
        if (!continuation.isCompleted()) {
            continuation.resumeWith(Boolean.FALSE);
        }
    }

    @Override
    public void onResponse(final Call call, final Response response) {
        final CancellableContinuation continuation = (CancellableContinuation) target;
        // Only status 200 counts as success, so other 2xx codes such as 204 resume with false.
        final boolean success = response.code() == 200;
        call.cancel();
        // The body is never read; the call is cancelled and the response closed before resuming,
        // whatever the outcome.
        response.close();
        if (!continuation.isCompleted()) {
            continuation.resumeWith(success);
        }
    }

    /**
     * Treats target as a one-entry cache: the cached RenderTarget is returned only if width,
     * roomId (by equals), streamType, canvas and surfaceTexture (by identity) all match. A new
     * timestamp forces a rebuild only when the cached one is null, so a cached timestamp of 100
     * with a call passing 200 returns the cached entry still holding 100.
     */
    public RenderTarget getOrCreateRenderInfo(final int width, final String roomId, final int streamType, final Object canvas, final SurfaceTexture surfaceTexture, final Long timestamp) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        final RenderTarget existing = (RenderTarget) target;
        if (existing == null || existing.width != width || !Intrinsics.areEqual(existing.roomId, roomId) || existing.streamType != streamType || existing.canvas != canvas || existing.surfaceTexture != surfaceTexture || (existing.timestamp == null && timestamp != null)) {
            final RenderTarget info = new RenderTarget(width, roomId, streamType, canvas, surfaceTexture, timestamp);
            target = info;
            return info;
        }
        return existing;
    }

    @Override
    public void onError(final int reason, final String message) {
        ((JoinRoomListener) target).onResult(reason);
    }

    @Override
    public void onResult(final int code, final String msg, final WalletBalance data) {
        final ResultHandler handler = (ResultHandler) target;
        // A null message fails here, before any result reaches the handler.
        Intrinsics.checkNotNullParameter(msg, "message");
        // A nonzero code or a missing balance yields BridgeResult(code, msg, null), so code 0 with
        // null data passes 0 and msg with no map.
        if (code != 0 || data == null) {
            handler.invoke(new BridgeResult(code, msg, null));
        }
        else {
            // Success always carries a null message and a two-key map of diamond and diamondDebt.
            handler.invoke(new BridgeResult(0, null, MapsKt.mapOf(new Pair[]{new Pair("diamond", data.getDiamond()), new Pair("diamondDebt", data.getDiamondDebt())})));
        }
    }

    /**
     * Kind 12 reports status 0 and does not touch the ChatRoom value.
     */
    @Override
    public void onSuccess(Object result) {
        // Kinds other than 12 are ignored.
        switch (kind) {
            case 12: {
                final ChatRoom room = (ChatRoom) result;
                ((JoinRoomListener) target).onResult(0);
                break;
            }
        }
    }

    /**
     * Records the drag state on the controller, logs it when debug logging is on, then forwards it
     * to the controller's drag handler if one is set.
     */
    public void onPagerDrag(final boolean dragging) {
        final FeedController controller = (FeedController) target;
        controller.dragging = dragging;
        // Starting a drag cancels any settle still pending; ending one cancels nothing.
        if (dragging) {
            controller.cancelPendingSettle();
        }
        final MultiTypeHolder coordinatorHolder = ((FeedController) target).coordinatorRef;
        String modeLabel = "-";
        RoomMode roomMode;
        String mode;
        // Falls back to "-" when there is no coordinator holder, no mode or no name. The holder's value
        // must be a LiveRoomCoordinator.
        if (coordinatorHolder == null || (roomMode = ((LiveRoomCoordinator) coordinatorHolder.value).mode) == null || (mode = roomMode.name()) == null) {
            mode = "-";
        }
        final LiveFeedPager pager = ((FeedController) target).pager;
        final int pageIndex = pager.getPageIndex();
        final float dragOffset = pager.getDragOffsetY();
        final boolean scrollEnabled = pager.getScrollEnabled();
        // Mode and pager readings are taken even with logging off. The label falls back to "-" for
        // a blank mode name, the offset is truncated to int, and only the start line reports the
        // scroll flag.
        if (AppLog.debugEnabled) {
            if (!StringsKt.isBlank(mode)) {
                modeLabel = mode;
            }
            if (dragging) {
                PlaybackClock.log(new StringBuilder("PAGER_DRAG_START idx=").append(pageIndex).append(" offset=").append((int)dragOffset).append(" scroll=").append(scrollEnabled).append(" mode=").append(modeLabel).append(' ').append(PlaybackClock.phaseSummary()).toString());
            }
            else {
                PlaybackClock.log(new StringBuilder("PAGER_DRAG_END idx=").append(pageIndex).append(" offset=").append((int)dragOffset).append(" mode=").append(modeLabel).append(' ').append(PlaybackClock.phaseSummary()).toString());
            }
        }
        final ContainerEventHandler dragEventHandler = ((FeedController) target).dragEventHandler;
        if (dragEventHandler != null) {
            dragEventHandler.invoke(dragging);
        }
    }

    /** The drag offset goes on to the controller's offset handler, when one is set. */
    public void onPagerOffset(final float offsetY, final String phase) {
        final Function2<? super Float, ? super String, ?> handler = ((FeedController) target).onPagerOffset;
        if (handler != null) {
            handler.invoke(offsetY, phase);
        }
    }

    /**
     * Closes out timing for the previous room, starts timing for the settled one and logs both,
     * and only then hands the page to settleAt.
     */
    public void onPageSettled(final int index, final RoomInfo roomInfo) {
        // A positive enterStartMs means an enter is still being timed, so the settle clears it and
        // logs it as closed.
        if (PlaybackClock.enterStartMs > 0L) {
            PlaybackClock.enterStartMs = 0L;
            PlaybackClock.log("ROOM_CLOSED phase=enter_post_reset reason=pager_settle " + PlaybackClock.phaseSummary());
        }
        final String roomId = roomInfo.id;
        // A null room id fails here, after the enterStartMs reset but before any other clock field
        // changes.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        PlaybackClock.acceptStartedAt = SystemClock.elapsedRealtime();
        PlaybackClock.settleRoomId = roomId;
        PlaybackClock.metricIndex = index;
        ++PlaybackClock.perfSeq;
        PlaybackClock.metricSeq = PlaybackClock.perfSeq;
        // A repeat settle on the room that already has an enter time keeps enterMs and joinAt and
        // clears only the later phase stamps, while any other room clears all six. With lastRoomId
        // "a" and enterMs 500, a settle on "a" keeps 500 and a settle on "b" zeroes it.
        if (PlaybackClock.lastRoomId.equals(roomId) && PlaybackClock.enterMs > 0L) {
            PlaybackClock.preloadAt = 0L;
            PlaybackClock.joinAckMs = 0L;
            PlaybackClock.firstFrameAt = 0L;
            PlaybackClock.renderMs = 0L;
        }
        else {
            PlaybackClock.enterMs = 0L;
            PlaybackClock.joinAt = 0L;
            PlaybackClock.preloadAt = 0L;
            PlaybackClock.joinAckMs = 0L;
            PlaybackClock.firstFrameAt = 0L;
            PlaybackClock.renderMs = 0L;
        }
        PlaybackClock.lastRoomId = roomId;
        final StringBuilder builder = new StringBuilder("PAGER_SETTLE seq=");
        builder.append(PlaybackClock.perfSeq).append(" index=").append(index).append(" room=");
        PlaybackClock.log(builder.append(roomId).append(" source=pager t=").append(PlaybackClock.acceptStartedAt).toString());
        PlaybackClock.log("RTC_PERF phase=settle seq=" + PlaybackClock.metricSeq + " room=" + roomId + " preloadAge=" + PlaybackClock.ageMs(PlaybackClock.enterMs) + " joinAge=" + PlaybackClock.ageMs(PlaybackClock.joinAt) + " " + PlaybackClock.phaseSummary());
        ((FeedController) target).settleAt(index, roomInfo);
    }

    /**
     * flag is ignored and target starts null, which getOrCreateRenderInfo treats as an empty
     * cache; the other target-based callbacks cannot use it.
     */
    public DelegatingCallback(final int kind, final boolean flag) {
        this.kind = kind;
    }
}
