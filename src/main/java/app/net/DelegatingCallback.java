package app.net;

import android.content.ClipData;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;
import com.zb.live.sdk.feed.LiveFeedPager;

import io.agora.ValueCallBack;
import io.agora.chat.ChatRoom;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.bridge2.BridgeResult;
import app.camera.Checks;
import app.camera.MultiTypeHolder;
import app.chat.HttpCallback;
import app.chat.HttpResponse;
import app.live.container.ContainerEventHandler;
import app.live.coord.LiveRoomCoordinator;
import app.live.coord.RoomMode;
import app.live.feed.FeedController;
import app.live.feed.FeedPagerListener;
import app.live.feed.PlaybackClock;
import app.live.feed.RoomInfo;
import app.sync.LogBuilder;
import async.PendingResult;
import autofill.AutofillInfo;
import bridge.StatusCallback;
import camerainfo.CameraCharacteristicsWrapper;
import collections.MapBuilder;
import common.Asserts;
import compat.ContentInfoCalls;
import core.CounterHost;
import datasource.SourceInputStream;
import dispatch.DispatchTask;
import dynamicrange.DefaultDynamicRanges;
import dynamicrange.DynamicRangeProfilesWrapper;
import events.PlayerEventSink;
import holder.ValueBox;
import http.HttpCall;
import loader.ManifestParser;
import logging.AppLog;
import manifest.StreamingManifest;
import manifest.StreamingMediaParser;
import media.ParseFailure;
import menu.MenuCallback;
import menu.MenuModel;
import menu.MenuModelCallback;
import menu.SubMenuModel;
import pairs.IdValuePair;
import playback.PlaybackListener;
import pool.ObjectPool;
import reflect.PropertyInfo;
import render.RenderTarget;
import results.ChatStreamJob;
import runtime.CallableRef;
import runtime.Intrinsics;
import tasks.CompletionListener;
import tasks.FailureListener;
import tasks.SuccessListener;
import tasks.TaskSource;
import text.StringUtils;
import textinput.EditingState;
import textinput.InputConfiguration;
import toolbar.ToolbarMenuCallback;
import util.BoundsAccumulator;
import util.LogFormat;
import video.FrameListener;
import video.VideoRenderer;
import videoevents.VideoEventDispatcher;
import view.insets.ContentInfoBuilder;
import view.insets.ContentInfoCompat;
import view.insets.ContentInfoHelper;
import view.insets.MenuContributor;
import wallet.ResultHandler;
import widget.ActionMenuController;
import widget.MenuHostCallback;

// Multi-purpose callback; the kind field selects what the shared members do with target.
public class DelegatingCallback implements HttpCallback, ManifestParser, MenuCallback, MenuHostCallback, MenuModelCallback, PlaybackListener, ValueCallBack, FrameListener, ContentInfoBuilder, FeedPagerListener, SuccessListener, FailureListener, CompletionListener, WalletBalanceCallback {
    /**
     * kind is fixed at construction and decides which type each method casts target to; calling a
     * method meant for another kind fails with ClassCastException.
     */
    public final int kind;
    public Object target;
    /**
     * Stores target as given; its type has to match what the methods used with this kind cast it
     * to.
     */
    public DelegatingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * target must be a CountDownLatch. onFailure, onComplete and the default onSuccess branch all
     * count it down, so a latch of count 1 is released by whichever of them arrives first; later
     * countDown calls on a zero latch have no effect.
     */
    @Override
    public void onFailure(final Exception error) {
        ((CountDownLatch) target).countDown();
    }

    /**
     * A submenu selection closes the whole root menu before the controller's callback is told.
     * With no callback set, nothing is forwarded after the close.
     */
    @Override
    public void dispatchSelected(final MenuModel item, final boolean selected) {
        if (item instanceof SubMenuModel) {
            ((SubMenuModel) item).parentMenu.getRootMenu().close(false);
        }
        MenuCallback listener = ((ActionMenuController) target).callback;
        if (listener != null) {
            listener.dispatchSelected(item, selected);
        }
    }

    /**
     * Resumes with FALSE only if the continuation is not already done, so a late failure after a
     * response cannot resume it twice.
     */
    @Override
    public void onFailure(final HttpCall call, final IOException t) {
        final PendingResult continuation = (PendingResult) target;
        if (!continuation.isDone()) {
            continuation.resume(Boolean.FALSE);
        }
    }

    /**
     * target must be the ContentInfo.Builder set by the ClipData constructor (kind 16); the built
     * ContentInfo is wrapped in a MultiTypeHolder.
     */
    @Override
    public ContentInfoCompat build() {
        return new ContentInfoCompat(new MultiTypeHolder(((ContentInfo.Builder) target).build()));
    }

    @Override
    public void setUri(final Uri uri) {
        ContentInfoCalls.setLinkUri((ContentInfo.Builder) target, uri);
    }

    @Override
    public void setSource(final int source) {
        ContentInfoCalls.setFlags((ContentInfo.Builder) target, source);
    }

    /**
     * outputSurface must be non-null here or the check throws. The timestamp is taken when the
     * frame callback runs, not when the handler runs the task. With no handler nothing is posted,
     * but renderedFirstFrame is still set to true.
     */
    @Override
    public void onFirstFrame() {
        final VideoRenderer host = (VideoRenderer) target;
        Asserts.checkNotNull(host.outputSurface);
        final VideoEventDispatcher dispatcher = host.eventDispatcher;
        final Surface surface = host.outputSurface;
        final Handler handler = dispatcher.handler;
        if (handler != null) {
            final long elapsedRealtime = SystemClock.elapsedRealtime();
            handler.post(new DispatchTask(1, elapsedRealtime, dispatcher, surface));
        }
        host.renderedFirstFrame = true;
    }

    /**
     * Intentionally does nothing for this kind.
     */
    @Override
    public void onStateChanged(final int state) {
    }

    @Override
    public void onComplete() {
        ((CountDownLatch) target).countDown();
    }

    /**
     * Only an exact 200 counts as success; 201 or 204 resume with false. The call is cancelled and
     * the response closed before resuming, so both are released even if the continuation is
     * already done.
     */
    @Override
    public void onResponse(final HttpCall call, final HttpResponse response) {
        final PendingResult continuation = (PendingResult) target;
        final boolean success = response.code == 200;
        call.cancel();
        response.close();
        if (!continuation.isDone()) {
            continuation.resume(success);
        }
    }

    /**
     * Contributors are told about the change only while the overflow menu is not showing. The
     * toolbar's own callback is told in every case. Iterating a CopyOnWriteArrayList walks a
     * snapshot, so listeners may be added or removed during the loop.
     */
    @Override
    public void dispatchTabChanged(final MenuModel item) {
        final Toolbar host = (Toolbar) target;
        final ActionMenuController actionMenu = host.a_3.r0;
        if (actionMenu == null || !actionMenu.isOverflowMenuShowing()) {
            for (final MenuContributor listener : (CopyOnWriteArrayList<MenuContributor>) host.E0.b) {
                ((androidx.fragment.app.W_2) listener).a.t(item);
            }
        }
        final ToolbarMenuCallback menuCallback = host.M0;
        if (menuCallback != null) {
            menuCallback.dispatchTabChanged(item);
        }
    }

    /**
     * Returns false for the controller's own root menu. Any other tab must be a SubMenuModel or
     * the cast throws. The getClass calls throw NullPointerException if the item or host is null,
     * before the callback is consulted.
     */
    @Override
    public boolean dispatchTabSelection(final MenuModel tab) {
        final ActionMenuController host = (ActionMenuController) target;
        if (tab == host.menu) {
            return false;
        }
        ((SubMenuModel) tab).item.getClass();
        host.getClass();
        final MenuCallback listener = host.callback;
        return listener != null && listener.dispatchTabSelection(tab);
    }

    /**
     * target is the XmlPullParserFactory from kind 5; each call gets a fresh parser. A null
     * encoding lets the parser detect it from the stream. XmlPullParserException becomes
     * ParseFailure.malformed, while IOException passes through unchanged.
     */
    @Override
    public Object parseXml(final Uri baseUri, final SourceInputStream input) throws IOException {
        try {
            final XmlPullParser xmlParser = ((XmlPullParserFactory) target).newPullParser();
            xmlParser.setInput(input, null);
            final StreamingMediaParser parser = new StreamingMediaParser(baseUri.toString());
            return (StreamingManifest) parser.parse(xmlParser);
        }
        catch (XmlPullParserException e) {
            throw ParseFailure.malformed(null, e);
        }
    }

    @Override
    public void onProgress(final int progress) {
    }

    /**
     * One-entry cache kept in target. It is replaced when any field differs: canvas and
     * surfaceTexture are compared by identity and roomId by equality. A timestamp only forces a
     * new entry when the cached one is null and the new one is not. With a cached timestamp of
     * 100, a call with 200 or null returns the cached entry, which still holds 100.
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

    /**
     * target must be a MultiTypeHolder whose value is a TaskSource; completes it with a null
     * result.
     */
    public void clearListener() {
        ((TaskSource) ((MultiTypeHolder) target).value).setResult(null);
    }

    /**
     * Only the reason code is forwarded; the message is dropped.
     */
    @Override
    public void onError(final int reason, final String message) {
        ((StatusCallback) target).onStatus(reason);
    }

    @Override
    public void onFrameDropped() {
        ((VideoRenderer) target).updateDroppedFrameCounters(0, 1);
    }

    /**
     * msg must be non-null even on success. A nonzero code or missing data yields a result with
     * that code and message and no payload. Success always reports code 0, a null message and a
     * map with exactly the keys diamond and diamondDebt.
     */
    @Override
    public void onResult(final int code, final String msg, final WalletBalance data) {
        final ResultHandler handler = (ResultHandler) target;
        Intrinsics.checkNotNullParameter(msg, "message");
        if (code != 0 || data == null) {
            handler.invoke(new BridgeResult(code, msg, null));
        }
        else {
            handler.invoke(new BridgeResult(0, null, MapBuilder.of(new ChatStreamJob[]{new ChatStreamJob("diamond", data.getDiamond()), new ChatStreamJob("diamondDebt", data.getDiamondDebt())})));
        }
    }

    /**
     * Kind 12 reports status 0 and does not touch the ChatRoom value. Every other kind counts down
     * the latch in target.
     */
    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 12: {
                final ChatRoom room = (ChatRoom) result;
                ((StatusCallback) target).onStatus(0);
                break;
            }
            default: {
                ((CountDownLatch) target).countDown();
                break;
            }
        }
    }

    /**
     * Property getter backed by a Float in target. Reading it before a value is set throws
     * IllegalStateException naming the property.
     */
    public Object getValue(final Object thisRef, final PropertyInfo property) {
        Intrinsics.checkNotNullParameter(property, "property");
        final Object value = (Float) target;
        if (value == null) {
            throw new IllegalStateException(LogFormat.buildMessage(((CallableRef) property).name, " should be initialized before get.", new StringBuilder("Property ")));
        }
        return value;
    }

    /**
     * values holds a single range from 0 to position. For example, position 5000 sends [[0,
     * 5000]].
     */
    public void sendBufferingUpdate(long position) {
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("event", "bufferingUpdate");
        event.put("values", Collections.singletonList(Arrays.asList(new Number[]{0, position})));
        ((PlayerEventSink) target).success(event);
    }

    /**
     * rotationCorrection is included only when rotation is nonzero. Rotation 90 adds the key;
     * rotation 0 leaves it out.
     */
    public void sendInitialized(final long duration, final int width, final int height, final int rotation) {
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("event", "initialized");
        event.put("duration", duration);
        LogFormat.putPair(width, event, "width", height, "height");
        if (rotation != 0) {
            event.put("rotationCorrection", rotation);
        }
        ((PlayerEventSink) target).success(event);
    }

    /**
     * Always returns false for this kind.
     */
    @Override
    public boolean onMenuItemSelected(final MenuModel features, final MenuItem item) {
        return false;
    }

    @Override
    public void setExtras(Bundle extras) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) target, extras);
    }

    /**
     * The dragging flag is stored before anything else, and a pending settle is cancelled only
     * when a drag starts.
     */
    public void onPagerDrag(final boolean dragging) {
        final FeedController controller = (FeedController) target;
        controller.dragging = dragging;
        if (dragging) {
            controller.cancelPendingSettle();
        }
        final ValueBox modeHolder = ((FeedController) target).modeHolder;
        String value = "-";
        RoomMode roomMode;
        String mode;
        // Falls back to "-" when there is no mode holder, no mode or no name. The holder's value
        // must be a LiveRoomCoordinator.
        if (modeHolder == null || (roomMode = ((LiveRoomCoordinator) modeHolder.value).mode) == null || (mode = roomMode.name()) == null) {
            mode = "-";
        }
        final LiveFeedPager pager = ((FeedController) target).pager;
        final int contentOffset = pager.currentItem;
        final float scrollOffset = pager.dragOffset;
        final boolean scrollEnabled = pager.getScrollEnabled();
        // Logging happens only when AppLog is enabled. A blank mode is logged as "-", and the drag
        // offset is truncated to int, so 12.9 logs as 12.
        if (AppLog.enabled) {
            if (!StringUtils.isBlank(mode)) {
                value = mode;
            }
            if (dragging) {
                PlaybackClock.log(LogBuilder.startLine(contentOffset, "PAGER_DRAG_START idx=", " offset=").append((int)scrollOffset).append(" scroll=").append(scrollEnabled).append(" mode=").append(value).append(' ').append(PlaybackClock.state()).toString());
            }
            else {
                PlaybackClock.log(LogBuilder.startLine(contentOffset, "PAGER_DRAG_END idx=", " offset=").append((int)scrollOffset).append(" mode=").append(value).append(' ').append(PlaybackClock.state()).toString());
            }
        }
        // The event handler is notified on both drag start and drag end, after logging.
        final ContainerEventHandler eventHandler = ((FeedController) target).eventHandler;
        if (eventHandler != null) {
            eventHandler.invoke(dragging);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            // Kind 28 is the Float property delegate; an unset value prints as "value not
            // initialized yet".
            case 28: {
                final Float value = (Float) target;
                return LogFormat.appendClose(new StringBuilder("NotNullProperty("), value != null ? "value=" + value : "value not initialized yet", ')');
            }
            default: {
                return super.toString();
            }
        }
    }

    public void onPageSettled(final int index, final RoomInfo roomInfo) {
        // An enter still in progress is cleared and logged as closed before the new settle is
        // recorded.
        if (PlaybackClock.enterStartMs > 0L) {
            PlaybackClock.enterStartMs = 0L;
            PlaybackClock.log("ROOM_CLOSED phase=enter_post_reset reason=pager_settle " + PlaybackClock.state());
        }
        final String roomId = roomInfo.id;
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        PlaybackClock.settleAtMs = SystemClock.elapsedRealtime();
        PlaybackClock.roomId = roomId;
        PlaybackClock.pagerIndex = index;
        // lastSeq mirrors settleSeq, so the RTC_PERF line below carries the same sequence number
        // as the PAGER_SETTLE line.
        ++PlaybackClock.settleSeq;
        PlaybackClock.lastSeq = PlaybackClock.settleSeq;
        // Settling again on the same room while an enter timestamp exists keeps enterMs and
        // joinMs. preloadAge and joinAge then measure from the earlier preload and join; any other
        // room resets every timing.
        if (PlaybackClock.lastRoomId.equals(roomId) && PlaybackClock.enterMs > 0L) {
            PlaybackClock.preloadMs = 0L;
            PlaybackClock.joinAckMs = 0L;
            PlaybackClock.firstFrameMs = 0L;
            PlaybackClock.renderMs = 0L;
        }
        else {
            PlaybackClock.enterMs = 0L;
            PlaybackClock.joinMs = 0L;
            PlaybackClock.preloadMs = 0L;
            PlaybackClock.joinAckMs = 0L;
            PlaybackClock.firstFrameMs = 0L;
            PlaybackClock.renderMs = 0L;
        }
        // Has to be updated after the comparison above; moving it earlier would make every settle
        // look like the same room.
        PlaybackClock.lastRoomId = roomId;
        final StringBuilder builder = new StringBuilder("PAGER_SETTLE seq=");
        LogBuilder.appendSeq(builder, PlaybackClock.settleSeq, " index=", index, " room=");
        PlaybackClock.log(builder.append(roomId).append(" source=pager t=").append(PlaybackClock.settleAtMs).toString());
        PlaybackClock.log("RTC_PERF phase=settle seq=" + PlaybackClock.lastSeq + " room=" + roomId + " preloadAge=" + PlaybackClock.ageMs(PlaybackClock.enterMs) + " joinAge=" + PlaybackClock.ageMs(PlaybackClock.joinMs) + " " + PlaybackClock.state());
        FeedController.settleAtDefault((FeedController)target, index, roomInfo, 12);
    }

    /**
     * h.e(view) is called on the old h before it is replaced, and h.a(view) on the new one last.
     * Setting i to true makes the next updateEditingState restart input and clear it.
     */
    public void configureInput(final int inputTargetId, final InputConfiguration inputType) {
        final io.flutter.plugin.editing.k_2 view = (io.flutter.plugin.editing.k_2) target;
        view.d();
        view.f = inputType;
        view.e = new IdValuePair(inputTargetId, io.flutter.plugin.editing.j.FRAMEWORK_CLIENT);
        view.h.e(view);
        final AutofillInfo lastConfig = inputType.autofill;
        view.h = new io.flutter.plugin.editing.f_2((lastConfig != null) ? ((EditingState)lastConfig.editingState) : null, view.a);
        view.e(inputType);
        view.i = true;
        // Only for this target type, o is reset to false.
        if ((io.flutter.plugin.editing.j)view.e.value == io.flutter.plugin.editing.j.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
            view.o = false;
        }
        view.l = null;
        view.h.a(view);
    }

    /**
     * transform needs at least 16 entries. Indices 3, 7 and 15 decide the affine flag, and 12, 13
     * and 15 give the starting point.
     */
    public void updateClientRect(final double width, final double height, final double[] transform) {
        final io.flutter.plugin.editing.k_2 plugin = (io.flutter.plugin.editing.k_2) target;
        // array holds left, right, top and bottom, in that order, as the Rect below reads them;
        // all four start at the transformed origin.
        final double[] array = new double[4];
        final boolean affine = transform[3] == 0.0 && transform[7] == 0.0 && transform[15] == 1.0;
        final double originX = transform[12];
        final double scaleW = transform[15];
        array[0] = array[1] = originX / scaleW;
        array[2] = array[3] = transform[13] / scaleW;
        final BoundsAccumulator rect = new BoundsAccumulator();
        rect.affine = affine;
        rect.matrix = transform;
        rect.bounds = array;
        rect.addPoint(width, 0.0);
        rect.addPoint(width, height);
        rect.addPoint(0.0, height);
        // The bounds are scaled by display density. Left and top are truncated and right and
        // bottom are rounded up, so the Rect covers partial pixels: at density 2.0, bounds 10.25
        // to 110.25 become left 20 and right 221.
        final float density = plugin.a.getContext().getResources().getDisplayMetrics().density;
        final double scale = density;
        plugin.l = new Rect((int)(array[0] * scale), (int)(array[2] * scale), (int)Math.ceil(array[1] * scale), (int)Math.ceil(array[3] * scale));
    }

    public void updateEditingState(final EditingState state) {
        final io.flutter.plugin.editing.k_2 plugin = (io.flutter.plugin.editing.k_2) target;
        final View view = plugin.a;
        // Skipped when a restart is already pending or the previous state has no composing region
        // (start below 0 or end not above start).
        if (!plugin.i) {
            final EditingState current = plugin.n;
            if (current != null) {
                final int start = current.composingStart;
                if (start >= 0) {
                    final int end = current.composingEnd;
                    if (end > start) {
                        final int length = end - start;
                        // Restart is needed when the composing region changes length or any
                        // character in it differs. A region "ab" replaced by "abc" restarts on
                        // length alone.
                        if (length == state.composingEnd - state.composingStart) {
                            for (int i = 0; i < length; ++i) {
                                if (current.text.charAt(i + start) != state.text.charAt(i + state.composingStart)) {
                                    plugin.i = true;
                                    break;
                                }
                            }
                        }
                        else {
                            plugin.i = true;
                        }
                    }
                }
            }
        }
        // The state is stored and passed to h before the restart, so the restarted input sees the
        // new state.
        plugin.n = state;
        plugin.h.f(state);
        if (plugin.i) {
            plugin.b.restartInput(view);
            plugin.i = false;
        }
    }

    public void setFocus(final int inputTargetId, final boolean hasFocus) {
        final io.flutter.plugin.editing.k_2 plugin = (io.flutter.plugin.editing.k_2) target;
        final View view = plugin.a;
        // Gaining focus restarts input at once and clears the pending-restart flag. Losing focus
        // only switches the target type and clears j_2.
        if (hasFocus) {
            view.requestFocus();
            plugin.e = new IdValuePair(inputTargetId, io.flutter.plugin.editing.j.VIRTUAL_DISPLAY_PLATFORM_VIEW);
            plugin.b.restartInput(view);
            plugin.i = false;
        }
        else {
            plugin.e = new IdValuePair(inputTargetId, io.flutter.plugin.editing.j.PHYSICAL_DISPLAY_PLATFORM_VIEW);
            plugin.j_2 = null;
        }
    }

    /**
     * flag is not stored, and target starts as null.
     */
    public DelegatingCallback(final int kind, final boolean flag) {
        this.kind = kind;
    }

    public DelegatingCallback(final ClipData clipData, final int source) {
        this.kind = 16;
        this.target = ContentInfoHelper.newBuilder(clipData, source);
    }

    /**
     * Default targets per kind: a parser factory for 5, a latch of count 1 for 20, a
     * MultiTypeHolder for 19 and an ObjectPool for 11. Any other kind gets an AtomicLong at 0.
     */
    public DelegatingCallback(final int kind) {
        this.kind = kind;
        switch (kind) {
            case 5: {
                try {
                    this.target = XmlPullParserFactory.newInstance();
                    return;
                }
                catch (XmlPullParserException thrown) {
                    // Wrapped in RuntimeException so the constructor declares no checked
                    // exception.
                    throw new RuntimeException("Couldn't create XmlPullParserFactory instance", thrown);
                }
            }
            case 20: {
                this.target = new CountDownLatch(1);
                break;
            }
            case 19: {
                this.target = new MultiTypeHolder(13);
                break;
            }
            case 11: {
                this.target = new ObjectPool(8);
                break;
            }
            default: {
                this.target = new AtomicLong(0L);
                break;
            }
        }
    }

    /**
     * owner is not stored; kind 23 starts a counter at 0.
     */
    public DelegatingCallback(final CounterHost owner) {
        this.kind = 23;
        this.target = new AtomicInteger(0);
    }

    /**
     * Never returns null. Kind 27 wrapping the device profiles is used only on API 33 or higher
     * when the camera reports them; otherwise DefaultDynamicRanges.INSTANCE is returned.
     */
    public static DelegatingCallback fromCharacteristics(final CameraCharacteristicsWrapper characteristics) {
        DelegatingCallback delegatingCallback;
        if (Build.VERSION.SDK_INT >= 33) {
            final DynamicRangeProfiles profiles = (DynamicRangeProfiles)characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES);
            if (profiles != null) {
                Checks.check("DynamicRangeProfiles can only be converted to DynamicRangesCompat on API 33 or higher.", Build.VERSION.SDK_INT >= 33);
                delegatingCallback = new DelegatingCallback(27, new DynamicRangeProfilesWrapper(profiles));
            }
            else {
                delegatingCallback = null;
            }
        }
        else {
            delegatingCallback = null;
        }
        DelegatingCallback result = delegatingCallback;
        if (delegatingCallback == null) {
            result = DefaultDynamicRanges.INSTANCE;
        }
        return result;
    }
}
