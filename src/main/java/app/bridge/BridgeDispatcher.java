/*
 * Routes each bridge call, named by an action string, to native handlers for live rooms, the feed
 * coordinator, gifts, clipboard, HTTP, chat streams, metrics, room entry, calls and auth. Each
 * handler either completes the ResultCallback itself or hands it to a task object. Quick actions
 * finish before dispatch returns. Slower ones launch a coroutine on AppContainer.INSTANCE.scope or
 * chatScope, using the IO or Main dispatcher, or post to a handler. Input problems complete with
 * 400, -1, 500 or 1003 and break before any side effect. pendingRequests ties http_request to
 * http_cancel, live_joinRoom records activeRoom and lastParams, and dismissedViewers is static and
 * shared by every instance.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import callback.ResultCallback;
import app.camera.CustomerLinkResolver;
import app.live.container.ContainerEventHandler;
import app.live.container.PageRenderer;
import app.live.container.RoomEntryCoordinator;
import app.live.coord.ApplyPoolTask;
import app.live.coord.EnterSession;
import app.live.coord.FeedState;
import app.live.coord.LiveRoomCoordinator;
import app.live.coord.LoadingTask;
import datastore.CallLifecycleHandler;
import app.live.feed.FeedContext;
import app.live.feed.PlaybackClock;
import gift.GiftManager;
import gift.GiftStopTask;
import gift.PlayPriority;
import json.JsonArrays;
import logging.AppLog;
import app.metrics.MetricsTracker;
import api.RequestHandle;
import transfer.VersionInfo;
import rtc.AccessTask;
import rtc.AccessType;
import rtc.AudioMuteTask;
import rtc.LiveController;
import rtc.PreviewTask;
import stream.ChatStreamJob;
import app.sync.ChatStreamState;
import app.sync.LogBuilder;
import app.capability.SystemCapability;
import app.live.coord.RoomSession;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own request registry and room fields. Everything else the class reads,
 * such as the controller, coordinators, scopes and bridges, comes from AppContainer.INSTANCE at
 * the moment each action runs.
 */
public final class BridgeDispatcher {

    /**
     * Maps a caller-chosen requestId to the handle of its in-flight http_request. Reusing an id
     * replaces the entry and cancels the older handle. http_cancel removes the entry and cancels
     * it. Requests with a blank id are never put in the map, so http_cancel cannot reach them.
     */
    public final ConcurrentHashMap<String, RequestHandle> pendingRequests =
            new ConcurrentHashMap<String, RequestHandle>();

    /**
     * A process-wide set of viewer ids that asked to dismiss the first-recharge prompt. It is
     * static, so every dispatcher instance sees the same entries. In this class, only
     * live_firstRechargePromptDismissal adds to it, and nothing removes from it.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> dismissedViewers =
            ConcurrentHashMap.newKeySet();

    /**
     * Replaced with the session returned by resetRoom on every live_joinRoom that passes
     * validation. It is volatile, so threads other than the dispatching one see the latest
     * assignment.
     */
    public volatile RoomSession activeRoom;
    /**
     * Holds the full params object of the most recent accepted live_joinRoom. It is written at the
     * same point as activeRoom.
     */
    public volatile JSONObject lastParams;

    /**
     * Allowed values for media_upload's purpose after trimming and lowercasing. For example, "
     * Avatar " becomes "avatar" and is accepted, while "video" is rejected with 400 "unsupported
     * upload purpose".
     */
    public static final Set<String> uploadPurposes = SetsKt.setOf("avatar", "room_cover", "chat", "file", "common");

    /**
     * action must be non-null, because a Java switch on a null String throws NullPointerException.
     * The JSONException comes from the JSONObject.put calls that build response data, and it
     * propagates to the caller rather than being turned into a callback code.
     */
    public final void dispatch(String action, JSONObject params, VersionInfo versionInfo, final ResultCallback cb) throws JSONException {

        switch (action) {
            case "live_joinRoom": {
                AppContainer appContext = AppContainer.INSTANCE;
                // This is a short-circuit for a repeated join. It applies only when the
                // coordinator reports ROOM mode for the same roomId and the RTC controller is
                // already in a room. In that case, JoinRoomTask gets the callback and snapshot on
                // IO, and no channel join or IM login is started.
                if (AppContainer.INSTANCE.liveRoomCoordinator != null) {
                    LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                    FeedState snapshot = coordinator == null ? null : coordinator.snapshot();
                    String mode = snapshot == null || snapshot.mode == null ? null : snapshot.mode.name();
                    // mode is non-null only when snapshot is non-null, so once the first
                    // comparison passes, snapshot.roomId can be read. An absent roomId param is
                    // compared as "".
                    if (Intrinsics.areEqual(mode, "ROOM") && Intrinsics.areEqual(snapshot.roomId, params.optString("roomId"))
                            && AppContainer.INSTANCE.controller().inRoom) {
                        AppLog.info("BridgeDispatcher", "live_joinRoom skipped — already in room " + snapshot.roomId);
                        final BridgeDispatcher self = this;
                        final FeedState resolvedSnapshot = snapshot;
                        CoroutineScope scope = AppContainer.INSTANCE.scope;
                        CoroutineDispatcher io = Dispatchers.getIO();
                        BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new JoinRoomTask(cb, resolvedSnapshot, self, null));
                        break;
                    }
                }
                final String roomId     = params.optString("roomId");
                final String channel    = params.optString("channel");
                final String token      = params.optString("token");
                final int    rawUid     = params.optInt("uid", 0);
                final int    uid;
                // Only a positive uid param is used. For example, a uid of 0, a negative uid or a
                // missing uid falls through to the config value. A config uid of "12345" gives
                // 12345, and a non-numeric config uid gives 0.
                if (rawUid > 0) {
                    uid = rawUid;
                } else {
                    // Fall back to the uid from the Agora configuration.
                    Integer configUid = StringsKt.toIntOrNull(AppContainer.INSTANCE.agoraConfig().uid);
                    uid = configUid != null ? configUid : 0;
                }
                // See extractHostUid for the accepted forms. Anything it rejects arrives at
                // joinChannel as 0.
                final int    hostUid    = extractHostUid(params);
                final String appId      = AppContainer.INSTANCE.agoraConfig().appId;

                // The appId check runs before the channel and token check. A request that is
                // missing everything therefore gets 500 rather than 400. roomId itself is never
                // validated.
                if (StringsKt.isBlank(appId)) {
                    cb.complete(500, "agora appId missing — login first", null);
                    break;
                }

                // Both a channel and a token are required. A whitespace-only value counts as
                // missing because isBlank is used.
                if (StringsKt.isBlank(token) || StringsKt.isBlank(channel)) {
                    cb.complete(400, "channel/token required", null);
                    break;
                }

                // The log records the appId length and whether a token was present, but not the
                // token or appId text.
                StringBuilder joinLog = LogBuilder.startLog("live_joinRoom roomId=", roomId, " channel=", channel, " rawUid=");
                LogBuilder.appendValues(joinLog, rawUid, " uid=", uid, " appIdLen=");
                AppLog.info("BridgeDispatcher", joinLog
                        .append(appId.length()).append(" tokenPresent=").append(!StringsKt.isBlank(token)).toString());

                // Each IM field tries its keys in order and keeps the first non-blank value. For
                // example, params {"app_key":"k"} fall through imAppKey, im_app_key and appkey,
                // and end at "k".
                String imToken = params.optString("imToken");
                if (StringsKt.isBlank(imToken)) {
                    imToken = params.optString("im_token");
                }
                String imAppKey = params.optString("imAppKey");
                if (StringsKt.isBlank(imAppKey)) {
                    imAppKey = params.optString("im_app_key");
                    if (StringsKt.isBlank(imAppKey)) {
                        imAppKey = params.optString("appkey");
                        if (StringsKt.isBlank(imAppKey)) {
                            imAppKey = params.optString("app_key");
                        }
                    }
                }
                String imUserId = params.optString("imUserId");
                if (StringsKt.isBlank(imUserId)) {
                    imUserId = params.optString("im_user_id");
                    if (StringsKt.isBlank(imUserId)) {
                        imUserId = params.optString("userId");
                        if (StringsKt.isBlank(imUserId)) {
                            imUserId = params.optString("user_id");
                        }
                    }
                }
                // imChannel falls back to roomId when both IM channel keys are blank. The result
                // is "" if roomId was absent too.
                String imChannel = params.optString("imChannel");
                if (StringsKt.isBlank(imChannel)) {
                    imChannel = params.optString("im_channel");
                    if (StringsKt.isBlank(imChannel)) {
                        imChannel = roomId;
                    }
                }

                // These fields are set before the channel join. Copying activeRoom into the final
                // local room makes sure ImLoginTask gets this join's session, even if a later join
                // replaces activeRoom while the task is still running.
                lastParams = params;
                String roomKey = roomId;
                activeRoom = AppContainer.INSTANCE.resetRoom(roomKey);
                final RoomSession room = activeRoom;

                // joinChannel runs synchronously before the IM login launches. The callback is not
                // passed to ImLoginTask, so success is reported as soon as the task is launched,
                // whatever the outcome of the IM login.
                AppContainer.INSTANCE.controller().joinChannel(uid, hostUid, roomId, channel, token, appId);
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new ImLoginTask(params, imToken, imUserId, this, room, imAppKey, imChannel, roomKey, null));
                cb.complete(0, "success", new JSONObject().put("roomId", roomId));
                break;
            }

            // The defaults are keepPlayback true and roomClosed false. live_exitToFeed calls
            // exitRoom the same way.
            case "live_leaveRoom": {
                exitRoom(
                        params.optBoolean("keepPlayback", true),
                        params.optBoolean("roomClosed", false),
                        cb);
                break;
            }

            // page is trimmed before use. Without a panelBridge, the request completes at once as
            // accepted with "not_required". Otherwise the bridge receives the page and a wrapper
            // around cb, and the bridge side decides when the wrapper completes.
            case "live_prepareSecondary": {
                String page = StringsKt.trim(params.optString("page")).toString();
                AppContainer appContext = AppContainer.INSTANCE;
                Function2 panel = AppContainer.INSTANCE.panelBridge;
                if (panel == null) {
                    cb.complete(0, "not_required",
                            new JSONObject().put("accepted", true));
                    break;
                }
                PresentationResultCallback presentationCallback = new PresentationResultCallback(cb, 0);
                panel.invoke(page, presentationCallback);
                break;
            }

            case "live_setPanelOpen": {
                // The panel counts as open if either the "open" flag or the "blocking" flag is
                // true. Both default to false.
                boolean open = params.optBoolean("open", false)
                        || params.optBoolean("blocking", false);
                AppContainer appContext = AppContainer.INSTANCE;
                Function1 panelOpen = AppContainer.INSTANCE.panelOpenHandler;
                if (panelOpen != null) panelOpen.invoke(open);
                cb.complete(0, "success", new JSONObject().put("open", open));
                break;
            }

            case "live_feedAcceptTrace": {
                String event = params.optString("event");
                // detail defaults to "" when absent. event is passed as "" when missing.
                String detail = params.optString("detail", "");
                PlaybackClock.trace(event, detail);
                cb.complete(0, "ok", null);
                break;
            }

            case "live_previewStop": {
                AppContainer appContext = AppContainer.INSTANCE;
                // While the native feed coordinator exists, preview stopping belongs to it. The
                // call is reported as "ignored_native_feed" and has no effect.
                if (AppContainer.INSTANCE.liveRoomCoordinator != null) {
                    cb.complete(0, "ignored_native_feed", null);
                    break;
                }
                LiveController rtc = AppContainer.INSTANCE.controller();
                // previewing is read before reset() so that the flag posted to PreviewTask
                // reflects the state before the reset. The task is posted, so success is reported
                // before it runs.
                boolean wasPreviewing = rtc.previewing;
                rtc.previewRoomId = null;
                rtc.reset();
                rtc.post(new PreviewTask(rtc, !wasPreviewing, 3));
                cb.complete(0, "success", null);
                break;
            }

            case "gift_preload": {
                ArrayList<String> urls = new ArrayList<>();
                JSONArray arr = params.optJSONArray("urls");
                if (arr != null) {
                    int length = arr.length();
                    for (int i = 0; i < length; i++) {
                        // Entries are trimmed and empty ones dropped. For example, ["a", " ", " b
                        // "] becomes ["a","b"] and the reply count is 2.
                        String url = StringsKt.trim(arr.optString(i, "")).toString();
                        if (url.length() > 0) urls.add(url);
                    }
                }
                // Locale.ROOT keeps lowercasing independent of the device locale. "EVENT" maps to
                // EVENT and "Visible" maps to VISIBLE. A missing or unknown value maps to
                // BACKGROUND.
                String priority = params.optString("priority").toLowerCase(Locale.ROOT);
                PlayPriority playPriority = Intrinsics.areEqual(priority, "event")
                        ? PlayPriority.EVENT
                        : Intrinsics.areEqual(priority, "visible")
                        ? PlayPriority.VISIBLE
                        : PlayPriority.BACKGROUND;
                GiftManager manager = AppContainer.INSTANCE.gifts();
                manager.schedulePreload(urls, playPriority);
                cb.complete(0, "success", new JSONObject().put("count", urls.size()));
                break;
            }

            case "gift_play": {
                String url = params.optString("url");
                int count = params.optInt("count", 1);
                // count is clamped to at least 1. For example, 0, -3 and a missing count all play
                // once.
                if (count < 1) count = 1;
                boolean fullScreen;
                // If the snake_case key is present, it wins even when the camelCase key is also
                // sent. Both keys default to true.
                if (params.has("full_screen")) {
                    fullScreen = params.optBoolean("full_screen", true);
                } else {
                    fullScreen = params.optBoolean("fullScreen", true);
                }
                GiftManager manager = AppContainer.INSTANCE.gifts();
                // PlaybackResultCallback wraps cb with the clamped count, so completion comes from
                // the gift manager's playback path, not from this case.
                PlaybackResultCallback playCallback = new PlaybackResultCallback(cb, count);
                manager.playGift(url, count, fullScreen, playCallback);
                break;
            }

            case "gift_stop": {
                AppContainer appContext = AppContainer.INSTANCE;
                GiftManager manager = AppContainer.INSTANCE.gifts();
                // The stop is posted to the gift manager's handler. Success is therefore reported
                // before the stop actually runs.
                manager.handler.post(new GiftStopTask(manager, 2));
                cb.complete(0, "success", null);
                break;
            }

            case "system_copyText": {
                String text = params.optString("text");
                if (StringsKt.isBlank(text)) {
                    cb.complete(400, "text required", null);
                    break;
                }
                // The limit counts UTF-16 chars via String.length, so a string of 4097 chars is
                // rejected even though 4096 would pass.
                if (text.length() > 4096) {
                    cb.complete(400, "text too long", null);
                    break;
                }
                // The label is cut to its first 64 chars and defaults to "text". A blank label is
                // also replaced by "text" when the clip is built.
                String label = StringsKt.take(params.optString("label", "text"), 64);
                AppContainer appContext = AppContainer.INSTANCE;
                SystemCapability capability = AppContainer.INSTANCE.systemCapability();
                boolean copied;
                if (!StringsKt.isBlank(text)) {
                    try {
                        // instanceof also yields false for a null service, so a missing clipboard
                        // is reported as "copy failed" (500). Any Throwable from the clipboard
                        // call is logged and gives the same 500.
                        Object service = capability.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipboardManager clipboard = service instanceof ClipboardManager
                                ? (ClipboardManager) service : null;
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(StringsKt.isBlank(label) ? "text" : label, text));
                            copied = true;
                        } else {
                            copied = false;
                        }
                    } catch (Throwable e) {
                        Log.w("SystemCapability", "copyText failed", e);
                        copied = false;
                    }
                } else {
                    copied = false;
                }
                if (copied) cb.complete(0, "success", null);
                else        cb.complete(500, "copy failed", null);
                break;
            }

            case "user_pickImage": {
                AppContainer appContext = AppContainer.INSTANCE;
                SystemCapability capability = AppContainer.INSTANCE.systemCapability();
                // BridgeCallback receives cb together with this dispatcher, so the picked result
                // is reported through that wrapper rather than here.
                capability.pickImage(new BridgeCallback(cb, 0, this));
                break;
            }

            case "app_close": {
                AppContainer appContext = AppContainer.INSTANCE;
                // closeContainer runs synchronously, and success is reported only after it
                // returns.
                AppContainer.INSTANCE.closeContainer();
                cb.complete(0, "success", null);
                break;
            }

            case "http_request": {
                // The query string and outer slashes are removed before the path is compared.
                // Example: "/room/api/v1/presence/heartbeat/?x=1" matches exactly.
                String rawPath = StringsKt.substringBefore(params.optString("path"), '?',
                        params.optString("path"));
                // Trimming '/' removes every leading and trailing slash. For example,
                // "//room/api/v1/presence/heartbeat//" matches. The comparison is case-sensitive.
                rawPath = StringsKt.trim(rawPath, '/');
                // Presence heartbeats are sent by the native side.
                if (rawPath.equals("room/api/v1/presence/heartbeat")) {
                    // No network call is made. The reply mimics an HTTP envelope: httpStatus 200
                    // and a body with code 0, whose data carries managed_by_native true and
                    // heartbeat_interval_sec 20.
                    cb.complete(0, "managed_by_native",
                            new JSONObject()
                                    .put("httpStatus", 200)
                                    .put("body", new JSONObject()
                                            .put("code", 0)
                                            .put("data", new JSONObject()
                                                    .put("managed_by_native", true)
                                                    .put("heartbeat_interval_sec", 20))));
                    break;
                }
                final String requestId = params.optString("requestId");
                // A handle is created even for a blank requestId. Only non-blank ids are
                // registered, so only those can be cancelled through http_cancel.
                final RequestHandle handle = new RequestHandle();
                if (!StringsKt.isBlank(requestId)) {
                    RequestHandle replaced = pendingRequests.put(requestId, handle);
                    // Sending the same requestId twice cancels the first request's handle. Only
                    // the newest request stays reachable.
                    if (replaced != null) replaced.cancel();
                }
                ResultCallback httpCallback = cb;
                VersionInfo httpVersionInfo = versionInfo;
                AppContainer appContext = AppContainer.INSTANCE;
                // The task receives the handle and the requestId along with the callback. The
                // response is delivered from the IO coroutine, not from dispatch.
                BuildersKt.launch(AppContainer.INSTANCE.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new HttpRequestTask(this, httpCallback, params, httpVersionInfo, handle, requestId, null));
                break;
            }

            case "http_cancel": {
                String cancelRequestId = params.optString("requestId");
                // Cancelling is idempotent. An unknown id, a blank id or an id already removed
                // still completes with success, so success does not mean anything was cancelled.
                RequestHandle toCancel = pendingRequests.remove(cancelRequestId);
                if (toCancel != null) toCancel.cancel();
                cb.complete(0, "success", null);
                break;
            }

            case "im_replayState": {
                AppContainer appContext = AppContainer.INSTANCE;
                // The replay runs synchronously, and success is reported after it returns.
                AppContainer.INSTANCE.replayImState();
                cb.complete(0, "success", null);
                break;
            }

            case "im_connectExisting": {
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                // ConnectExistingTask is given this dispatcher and cb, and it reports the
                // connection result from IO.
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new ConnectExistingTask(this, null, cb));
                break;
            }

            case "live_syncChatSession": {
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                // ChatSendTask receives the full params and cb, and it completes the request from
                // IO.
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new ChatSendTask(this, params, cb, null));
                break;
            }

            case "live_setTicketAudioMuted": {
                boolean muted = params.optBoolean("muted", false);
                // roomId is tried first and room_id is the fallback. If both are absent, "" is
                // posted to the task unchanged.
                String audioRoomId   = params.optString("roomId");
                if (StringsKt.isBlank(audioRoomId)) {
                    audioRoomId = params.optString("room_id");
                }
                AppContainer appContext = AppContainer.INSTANCE;
                LiveController rtc = AppContainer.INSTANCE.controller();
                // The mute is applied by a task posted to the controller, so success precedes the
                // actual mute.
                rtc.post(new AudioMuteTask(audioRoomId, rtc, muted, 1));
                cb.complete(0, "success", null);
                break;
            }

            case "live_setVideoMasked": {
                boolean masked = params.optBoolean("masked", false);
                String videoRoomId = params.optString("roomId");
                if (StringsKt.isBlank(videoRoomId)) {
                    videoRoomId = params.optString("room_id");
                }
                AppContainer appContext = AppContainer.INSTANCE;
                LiveController rtc    = AppContainer.INSTANCE.controller();
                // Unlike the audio mute, masking is called directly, so it has already run when
                // success is reported.
                rtc.setVideoMasked(videoRoomId, masked);
                cb.complete(0, "success", null);
                break;
            }

            case "live_setAccessBlocked": {
                boolean blocked      = params.optBoolean("blocked", false);
                String accessRoomId  = params.optString("roomId");
                if (StringsKt.isBlank(accessRoomId)) {
                    accessRoomId = params.optString("room_id");
                }
                AppContainer appContext = AppContainer.INSTANCE;
                LiveController rtc     = AppContainer.INSTANCE.controller();
                // Three steps run in order: an AccessTask is posted, the access state is recorded
                // synchronously, and the coordinator's pager is refreshed with the inverse flag.
                // Blocked true therefore refreshes with false.
                rtc.post(new AccessTask(rtc, AccessType.APP_ACCESS, blocked, accessRoomId));
                AppContainer.INSTANCE.controller().setAccessState(accessRoomId, blocked);
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                if (coordinator != null) coordinator.refreshPager(accessRoomId, !blocked);
                cb.complete(0, "success", new JSONObject().put("blocked", blocked));
                break;
            }

            case "metrics_track": {
                String name = params.optString("name");
                JSONObject props = params.optJSONObject("props");
                // LinkedHashMap keeps the props in the order the JSON keys iterate. Explicit JSON
                // nulls arrive as JSONObject.NULL because opt returns that sentinel.
                Map<String, Object> propMap = new LinkedHashMap<String, Object>();
                if (props != null) {
                    Iterator<String> it = props.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        propMap.put(key, props.opt(key));
                    }
                }
                AppContainer appContext = AppContainer.INSTANCE;
                MetricsTracker metrics = AppContainer.INSTANCE.metrics();
                // name is not validated, so an absent name is tracked as "".
                metrics.track(name, propMap);
                cb.complete(0, "success", null);
                break;
            }

            case "metrics_flush": {
                AppLog.info("BridgeDispatcher", "metrics_flush");
                cb.complete(0, "success", null);
                break;
            }

            case "media_upload": {
                final String path = params.optString("path");
                // path is preferred and localPath is the fallback. The path check runs before the
                // purpose check, so a request missing both gets "path required".
                final String uploadPath = StringsKt.isBlank(path) ? params.optString("localPath") : path;
                final String purpose = StringsKt.trim(params.optString("purpose", "chat")).toString()
                        .toLowerCase(Locale.ROOT);
                if (StringsKt.isBlank(uploadPath)) {
                    cb.complete(400, "path required", null);
                    break;
                }
                if (!uploadPurposes.contains(purpose)) {
                    cb.complete(400, "unsupported upload purpose", null);
                    break;
                }
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                // The upload task receives the resolved path, the normalized purpose and
                // versionInfo, and it completes cb from IO.
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new MediaUploadTask(uploadPath, cb, purpose, this, versionInfo, null));
                break;
            }

            case "live_setScreenCapturePage": {
                String page         = StringsKt.trim(params.optString("page")).toString();
                boolean roomVisible = params.optBoolean("roomVisible", false);
                AppContainer appContext = AppContainer.INSTANCE;
                Function2 pageBridge = AppContainer.INSTANCE.pageBridge;
                // The trimmed page and the roomVisible flag (default false) are forwarded only
                // when a pageBridge is registered. Success is returned either way.
                if (pageBridge != null) pageBridge.invoke(page, roomVisible);
                cb.complete(0, "success", new JSONObject().put("page", page).put("roomVisible", roomVisible));
                break;
            }

            case "live_requestHostTabSwitch": {
                String direction = params.optString("direction");
                // Only the exact lowercase strings "previous" and "next" are accepted. For
                // example, "Next" or a missing direction gets 400.
                if (!Intrinsics.areEqual(direction, "previous") && !Intrinsics.areEqual(direction, "next")) {
                    cb.complete(400, "invalid host tab direction", null);
                    break;
                }
                AppContainer appContext = AppContainer.INSTANCE;
                Function1 hostTab = AppContainer.INSTANCE.hostTabHandler;
                if (hostTab != null) hostTab.invoke(direction);
                cb.complete(0, "success", null);
                break;
            }

            case "live_switchRoom": {
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                if (coordinator == null) {
                    cb.complete(400, "native feed coordinator missing", null);
                    break;
                }
                // delta must be non-zero. A missing delta defaults to 0 and is rejected. Any other
                // value is passed unchanged to scrollToIndex, and the reply is "accepted" without
                // waiting for the scroll.
                int delta = params.optInt("delta", 0);
                if (delta == 0) {
                    cb.complete(400, "delta required", null);
                    break;
                }
                coordinator.scrollToIndex(delta);
                cb.complete(0, "accepted", new JSONObject().put("delta", delta));
                break;
            }

            case "live_applyFeedPool": {
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                if (coordinator == null) {
                    cb.complete(400, "native feed coordinator missing", null);
                    break;
                }
                String startRoomId = params.optString("startRoomId");
                // startRoomId falls back to roomId. An unparseable or missing feedContext becomes
                // RECOMMEND, so this case never fails on the context.
                if (StringsKt.isBlank(startRoomId)) startRoomId = params.optString("roomId");
                FeedContext feedContext = FeedContext.Companion.parse(params.optString("feedContext"));
                if (feedContext == null) feedContext = FeedContext.RECOMMEND;
                JSONArray roomsPayload = params.optJSONArray("rooms");
                if (StringsKt.isBlank(startRoomId) || roomsPayload == null || roomsPayload.length() == 0) {
                    cb.complete(400, "startRoomId and rooms required", null);
                    break;
                }
                ArrayList rooms = JsonArrays.toArrayList(roomsPayload);
                // This second check covers a rooms array that is non-empty as JSON but gives no
                // items once converted by JsonArrays.toArrayList.
                if (rooms.isEmpty()) {
                    cb.complete(400, "rooms empty", null);
                    break;
                }
                int page = params.optInt("page", 1);
                boolean hasMore = params.optBoolean("hasMore", false);
                AppLog.info("BridgeDispatcher", "live_applyFeedPool context="
                        + feedContext + " roomId=" + startRoomId
                        + " rooms=" + rooms.size() + " page=" + page
                        + " hasMore=" + hasMore);
                CoroutineScope scope = AppContainer.INSTANCE.chatScope;
                // The pool is applied by a Main-dispatcher coroutine on chatScope. Success,
                // carrying the start room and the context value, is reported immediately rather
                // than after the pool is applied.
                BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new ApplyPoolTask(coordinator, rooms, startRoomId, feedContext, page, hasMore, null));
                cb.complete(0, "success", new JSONObject().put("roomId", startRoomId).put("feedContext", feedContext.getValue()));
                break;
            }

            case "live_restoreRecommendFeed": {
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                if (coordinator == null) {
                    cb.complete(400, "native feed coordinator missing", null);
                    break;
                }
                // startPrefetch is called synchronously. Without a coordinator, this case fails
                // with 400 like the other feed actions.
                coordinator.startPrefetch();
                cb.complete(0, "success", null);
                break;
            }

            case "live_seamlessEnter": {
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                if (coordinator == null) {
                    cb.complete(400, "native feed coordinator missing", null);
                    break;
                }
                String targetRoomId = params.optString("roomId");
                FeedContext feedContext = FeedContext.Companion.parse(params.optString("feedContext"));
                JSONArray roomsPayload = params.optJSONArray("rooms");
                // rooms is built only when both the rooms array and a parseable feedContext exist.
                // Otherwise it is null, and the task then works with the coordinator's current
                // pool.
                ArrayList rooms = (roomsPayload != null && feedContext != null)
                        ? JsonArrays.toArrayList(roomsPayload)
                        : null;
                int page = params.optInt("page", 1);
                boolean hasMore = params.optBoolean("hasMore", false);
                boolean preferCurrentPool = params.optBoolean("preferCurrentPool", false);
                int maxLookupPages = params.optInt("maxLookupPages", 0);
                final ResultCallback finalCb = cb;
                final LiveRoomCoordinator finalCoordinator = coordinator;
                final FeedContext finalFeedContext = feedContext;
                final ArrayList finalRooms = rooms;
                final int finalPage = page;
                final boolean finalHasMore = hasMore;
                final boolean finalPreferCurrentPool = preferCurrentPool;
                final int finalMaxLookupPages = maxLookupPages;
                final String finalTargetRoomId = targetRoomId;
                // A blank target room is logged as "current_feed". The timestamp comes from
                // elapsedRealtime, which counts milliseconds since boot, including deep sleep.
                String entryTrace = "ENTER_ROOM source=seamless room="
                        + (StringsKt.isBlank(finalTargetRoomId) ? "current_feed" : finalTargetRoomId)
                        + " t=" + SystemClock.elapsedRealtime();
                if (AppLog.debugEnabled) AppLog.debug("FeedAccept", entryTrace);
                AppLog.info("BridgeDispatcher", "live_seamlessEnter roomId=" + finalTargetRoomId
                        + " feedContext=" + finalFeedContext + " rooms=" + (finalRooms != null ? finalRooms.size() : null)
                        + " page=" + finalPage + " hasMore=" + finalHasMore
                        + " preferCurrentPool=" + finalPreferCurrentPool
                        + " maxLookupPages=" + finalMaxLookupPages);
                SeamlessEnterTask seamlessEnterTask = new SeamlessEnterTask(finalTargetRoomId, finalCoordinator, finalFeedContext, finalRooms, finalPage, finalHasMore, finalPreferCurrentPool, finalMaxLookupPages, finalCb);
                String entryId = params.optString("entryId");
                // Without an entryId, the enter task runs at once on the calling thread. With an
                // entryId, the task is submitted to the room-entry coordinator as a "submit" event
                // and runs under that coordinator's control.
                if (StringsKt.isBlank(entryId)) {
                    seamlessEnterTask.invoke();
                } else {
                    RoomEntryCoordinator entryCoordinator = AppContainer.INSTANCE.roomEntry;
                    if (entryCoordinator == null) {
                        // When an entryId is given but no room-entry coordinator exists, the
                        // request completes with -1 "room_entry_cancelled" and nothing is entered.
                        cb.complete(-1, "room_entry_cancelled", null);
                        break;
                    }
                    entryCoordinator.onEvent("submit", entryId, new CallLifecycleHandler(seamlessEnterTask, 1, finalCb));
                }
                break;
            }

            case "live_prepareRoomEntry": {
                String entryId = params.optString("entryId");
                AppContainer appContext = AppContainer.INSTANCE;
                RoomEntryCoordinator entryCoordinator = AppContainer.INSTANCE.roomEntry;
                // The prepare, painted and cancel actions share one guard: they need a non-blank
                // entryId and a room-entry coordinator, or they fail with -1
                // "room_entry_unavailable". They differ only in the event name they send.
                if (StringsKt.isBlank(entryId) || entryCoordinator == null) {
                    cb.complete(-1, "room_entry_unavailable", null);
                    break;
                }
                entryCoordinator.onEvent("prepare", entryId, new PresentationResultCallback(cb, 1));
                break;
            }

            case "live_roomEntryPainted": {
                String entryId = params.optString("entryId");
                AppContainer appContext = AppContainer.INSTANCE;
                RoomEntryCoordinator entryCoordinator = AppContainer.INSTANCE.roomEntry;
                if (StringsKt.isBlank(entryId) || entryCoordinator == null) {
                    cb.complete(-1, "room_entry_unavailable", null);
                    break;
                }
                entryCoordinator.onEvent("painted", entryId, new PresentationResultCallback(cb, 1));
                break;
            }

            case "live_cancelRoomEntry": {
                String entryId = params.optString("entryId");
                AppContainer appContext = AppContainer.INSTANCE;
                RoomEntryCoordinator entryCoordinator = AppContainer.INSTANCE.roomEntry;
                if (StringsKt.isBlank(entryId) || entryCoordinator == null) {
                    cb.complete(-1, "room_entry_unavailable", null);
                    break;
                }
                entryCoordinator.onEvent("cancel", entryId, new PresentationResultCallback(cb, 1));
                break;
            }

            case "live_exitToFeed": {
                // Behaves identically to live_leaveRoom, with the same defaults.
                exitRoom(
                        params.optBoolean("keepPlayback", true),
                        params.optBoolean("roomClosed", false),
                        cb);
                break;
            }

            case "live_setFeedVisible": {
                boolean visible = params.optBoolean("visible", true);
                // PlaybackClock is updated before the optional container handler, so the clock
                // reflects the new visibility first. visible defaults to true.
                PlaybackClock.setVisible(visible);
                AppContainer appContext = AppContainer.INSTANCE;
                Function1 visibleHandler = AppContainer.INSTANCE.feedVisibleHandler;
                if (visibleHandler != null) visibleHandler.invoke(visible);
                cb.complete(0, "success", new JSONObject().put("visible", visible));
                break;
            }

            case "live_pageRendered": {
                String page = StringsKt.trim(params.optString("page")).toString();
                AppContainer appContext = AppContainer.INSTANCE;
                PageRenderer renderer = AppContainer.INSTANCE.pageRenderer;
                // The renderer receives the trimmed page and roomVisible (default false). The
                // reply echoes only the page.
                if (renderer != null) renderer.invoke(page, params.optBoolean("roomVisible", false));
                cb.complete(0, "success", new JSONObject().put("page", page));
                break;
            }

            case "live_setHorizontalGestureLock": {
                boolean locked = params.optBoolean("locked", false);
                AppContainer appContext = AppContainer.INSTANCE;
                ContainerEventHandler lock = AppContainer.INSTANCE.gestureLock;
                // The lock flag defaults to false, and the container's gesture handler applies it
                // when one is set. Success is returned even without a handler.
                if (lock != null) lock.invoke(locked);
                cb.complete(0, "success", new JSONObject().put("locked", locked));
                break;
            }

            case "live_setEntitlementLoading": {
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                // Without a coordinator, this call is a no-op that still reports success. loading
                // defaults to false, and the update runs on Main through chatScope.
                if (coordinator != null) {
                    String loadingRoomId = params.optString("roomId");
                    String loadingRequestId = params.optString("requestId");
                    boolean loading = params.optBoolean("loading");
                    CoroutineScope scope = AppContainer.INSTANCE.chatScope;
                    BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new LoadingTask(loading, coordinator, loadingRoomId, loadingRequestId, null));
                }
                cb.complete(0, "success", null);
                break;
            }

            case "live_setGlobalLiveAccess": {
                String mode = params.optString("accessMode");
                // The default "free" applies only when access_mode is absent. An access_mode key
                // holding "" yields "".
                if (StringsKt.isBlank(mode)) mode = params.optString("access_mode", "free");
                // If the "entitled" key is present, it takes precedence over "active", even when
                // entitled is false.
                boolean active = params.has("entitled")
                        ? params.optBoolean("entitled", false)
                        : params.optBoolean("active", false);
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                if (coordinator != null) coordinator.feedController.setAccessMode(mode, active);
                cb.complete(0, "success", new JSONObject().put("accessMode", mode).put("entitled", active));
                break;
            }

            case "auth_codeLogin": {
                JSONObject body = params.optJSONObject("body");
                // body must be a JSON object. A string, an array or a missing body makes
                // optJSONObject return null and gives 400.
                if (body == null) { cb.complete(400, "body required", null); break; }
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new CodeLoginTask(this, cb, body, versionInfo, null));
                break;
            }

            case "live_getContainerState": {
                AppContainer appContext = AppContainer.INSTANCE;
                LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
                FeedState snapshot = coordinator == null ? null : coordinator.snapshot();
                // Without a coordinator or snapshot, a FEED placeholder with an empty roomId is
                // returned, and playing comes from the controller's inRoom flag.
                if (snapshot == null) {
                    cb.complete(0, "success", new JSONObject()
                            .put("mode", "FEED")
                            .put("roomId", "")
                            .put("playing", AppContainer.INSTANCE.controller().inRoom));
                    break;
                }
                JSONObject state = new JSONObject()
                        .put("mode", snapshot.mode.name())
                        .put("overlay", snapshot.overlay.name())
                        .put("roomId", snapshot.roomId)
                        .put("playing", snapshot.getPlaying())
                        .put("rtcUpgradedInPlace", snapshot.getRtcUpgradedInPlace())
                        .put("switchGeneration", snapshot.getSwitchGeneration())
                        .put("capabilities", new JSONObject(snapshot.getCapabilities().toMap()));
                String stateMessage = snapshot.getErrorMessage();
                // errorMessage and session are added only when the snapshot carries them, so these
                // keys may be absent from the reply.
                if (stateMessage != null) state.put("errorMessage", stateMessage);
                EnterSession session = snapshot.getSession();
                if (session != null) state.put("session", new JSONObject(session.toMap()));
                cb.complete(0, "success", state);
                break;
            }

            case "live_firstRechargePromptDismissal": {
                String viewerId = params.optString("viewerId");
                if (StringsKt.isBlank(viewerId)) { cb.complete(400, "viewerId required", null); break; }
                // With dismiss false, nothing is added and the reply only reports the viewer's
                // current membership. With dismiss true, the reply is always true.
                if (params.optBoolean("dismiss", false)) dismissedViewers.add(viewerId);
                cb.complete(0, "ok",
                        new JSONObject().put("dismissed", dismissedViewers.contains(viewerId)));
                break;
            }

            case "call_start": {
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher main = Dispatchers.getMain();
                // The call start runs on the Main dispatcher, unlike the IO tasks used for network
                // work. CallStartTask receives cb and completes it.
                BuildersKt.launch(scope, main, CoroutineStart.DEFAULT, new CallStartTask(this, params, cb, null));
                break;
            }

            case "call_cancelStart": {
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher main = Dispatchers.getMain();
                // Cancellation is also launched on Main, and CallCancelTask alone receives cb.
                BuildersKt.launch(scope, main, CoroutineStart.DEFAULT, new CallCancelTask(cb, null));
                break;
            }

            case "auth_getSession": {
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                // AuthStatusTask reads the session on IO and reports it through cb.
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new AuthStatusTask(this, null, cb));
                break;
            }

            case "chat_pickMedia": {
                final String kind = params.optString("kind");
                final String mimeFilter = "video".equals(kind) ? "video/*" : "audio/*";
                AppContainer appContext = AppContainer.INSTANCE;
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher main = Dispatchers.getMain();
                BuildersKt.launch(scope, main, CoroutineStart.DEFAULT, new PickerOpenCoroutine(this, cb, mimeFilter, null));
                break;
            }

            case "chat_subscribe": {
                String streamId = params.optString("streamId");
                if (StringsKt.isBlank(streamId)) {
                    cb.complete(400, "streamId required", null);
                    break;
                }
                AppContainer appContext = AppContainer.INSTANCE;
                // The epoch passed to the coroutine is read before the synchronized stop below
                // runs.
                long epoch = AppContainer.INSTANCE.chatStream().epoch;
                ChatStreamState chatStream = AppContainer.INSTANCE.chatStream();
                // Stopping the old stream and installing a new job happen together under the
                // chatStream lock. A new ChatStreamJob is installed only if the state is still
                // active after stop(null).
                synchronized (chatStream) {
                    chatStream.stop(null);
                    if (chatStream.active) {
                        RequestHandle handle = new RequestHandle();
                        chatStream.job = new ChatStreamJob(streamId, handle);
                    }
                }
                CoroutineScope scope = AppContainer.INSTANCE.scope;
                CoroutineDispatcher io = Dispatchers.getIO();
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new ChatStreamCoroutine(this, streamId, params, versionInfo, epoch, null));
                // "started" is reported as soon as the coroutine is launched, before the stream
                // actually connects.
                cb.complete(0, "started", null);
                break;
            }

            case "chat_stop": {
                AppContainer appContext = AppContainer.INSTANCE;
                // streamId is passed as "" when absent.
                AppContainer.INSTANCE.chatStream().stop(params.optString("streamId"));
                cb.complete(0, "stopped", null);
                break;
            }

            case "live_connectChat": {
                String accountId = params.optString("accountId");
                AppContainer appContext = AppContainer.INSTANCE;
                // The request must name the account that the chat stream currently holds. A
                // mismatch fails with 1003 before any coroutine is launched.
                if (!Intrinsics.areEqual(accountId, AppContainer.INSTANCE.chatStream().accountSession().optString("accountSessionId"))) {
                    cb.complete(1003, "account changed", null);
                    break;
                }
                // The current epoch is read here and passed to ConnectChatTask together with cb,
                // on chatScope's IO dispatcher.
                long epoch = AppContainer.INSTANCE.chatStream().epoch;
                CoroutineScope scope = AppContainer.INSTANCE.chatScope;
                CoroutineDispatcher io = Dispatchers.getIO();
                BuildersKt.launch(scope, io, CoroutineStart.DEFAULT, new ConnectChatTask(epoch, this, params, cb, null));
                break;
            }

            case "live_muteRemote": {
                boolean mute = params.optBoolean("mute", false);
                AppContainer appContext = AppContainer.INSTANCE;
                // The remote-mute flag defaults to false and is applied synchronously on the
                // controller.
                AppContainer.INSTANCE.controller().setRemoteMuted(mute);
                cb.complete(0, "success", null);
                break;
            }

            case "live_feed_refresh": {
                AppContainer appContext = AppContainer.INSTANCE;
                FeedRefreshCallback refreshHandler = AppContainer.INSTANCE.feedRefresh;
                // The refresh handler is optional, and success is returned even when none is
                // registered.
                if (refreshHandler != null) refreshHandler.invoke();
                cb.complete(0, "success", null);
                break;
            }

            case "live_openUrl": {
                String url = params.optString("url");
                AppContainer appContext = AppContainer.INSTANCE;
                SystemCapability capability = AppContainer.INSTANCE.systemCapability();
                // A false return from openUrl maps to -1 "open_url_failed".
                boolean opened = capability.openUrl(url);
                if (opened) cb.complete(0, "success", null);
                else        cb.complete(-1, "open_url_failed", null);
                break;
            }

            case "pay_openH5":
            case "customer_openH5": {
                String targetUrl;
                // Customer links go through CustomerLinkResolver. A null result fails with 400 and
                // a user-facing message.
                if (Intrinsics.areEqual(action, "customer_openH5")) {
                    targetUrl = CustomerLinkResolver.resolve(params.optString("url"));
                    if (targetUrl == null) {
                        cb.complete(400, "客服链接暂时不可用，请稍后重试", null);
                        break;
                    }
                } else {
                    targetUrl = params.optString("url");
                    // For payment, url is preferred and pay_url is the fallback. The chosen value
                    // is trimmed and must be non-blank.
                    if (StringsKt.isBlank(targetUrl)) targetUrl = params.optString("pay_url");
                    targetUrl = StringsKt.trim(targetUrl).toString();
                    if (StringsKt.isBlank(targetUrl)) {
                        cb.complete(400, "url required", null);
                        break;
                    }
                }
                // The page is opened by a task posted to the main looper. It receives cb and a
                // flag that is 0 for customer_openH5 and 1 for pay_openH5.
                new Handler(Looper.getMainLooper()).post(
                        new BridgeOpenTask(this, targetUrl, cb, Intrinsics.areEqual(action, "customer_openH5") ? 0 : 1));
                break;
            }

            default: {
                // Unknown actions are logged and echoed back in a 404 message.
                AppLog.warn("unknown action: " + action);
                cb.complete(404, "unknown action: " + action, null);
                break;
            }
        }
    }

    /**
     * Shared by live_leaveRoom and live_exitToFeed. With a coordinator, it delegates with the keep
     * and closed flags and reports "exit_to_feed". Otherwise it tears down locally and ignores
     * both flags. The local path clears the room, resets the controller, posts a preview task,
     * posts a gift stop and then reports success.
     */
    public static void exitRoom(boolean keep, boolean closed, ResultCallback cb) {
        AppContainer appContext = AppContainer.INSTANCE;
        LiveRoomCoordinator coordinator = AppContainer.INSTANCE.liveRoomCoordinator;
        if (coordinator != null) {
            coordinator.exitToFeed(keep, closed, false);
            cb.complete(0, "exit_to_feed", null);
            return;
        }
        String leavingRoomId = AppContainer.INSTANCE.controller().roomId;
        // A null room id is stored as an empty string, so clearRoom never receives null.
        if (leavingRoomId == null) leavingRoomId = "";
        AppContainer.INSTANCE.clearRoom(leavingRoomId);
        LiveController controller = AppContainer.INSTANCE.controller();
        // previewing is captured before reset() so that the posted PreviewTask gets the inverse of
        // the state before the reset.
        boolean resumePreview = !controller.previewing;
        controller.reset();
        controller.post(new PreviewTask(controller, resumePreview, 3));
        GiftManager gifts = AppContainer.INSTANCE.gifts();
        // Gift playback is stopped by a task posted to the gift handler, so it may still be
        // pending when success is reported.
        gifts.handler.post(new GiftStopTask(gifts, 2));
        cb.complete(0, "success", null);
    }

    // Accepts numeric or numeric-string values; anything else or out of range yields 0.
    private int extractHostUid(JSONObject params) {
        // A missing key and a JSON null, which is what isNull reports, both give 0.
        if (!params.has("hostUid") || params.isNull("hostUid")) return 0;
        Object raw = params.opt("hostUid");
        if (raw == null) return 0;

        // Integer values are returned directly, with no range check, so an Integer hostUid of -5
        // comes back as -5.
        if (raw instanceof Integer) {
            return ((Number) raw).intValue();
        }
        long value;
        // Other numbers are narrowed through longValue. For example, 7.9 becomes 7, and 3000000000
        // becomes 3000000000 before the range check turns it into 0.
        if (raw instanceof Number) {
            value = ((Number) raw).longValue();
        } else if (raw instanceof String) {
            // Strings must parse as a whole long. For example, "42" gives 42, while "abc" or "4.2"
            // gives 0.
            Long longValue = StringsKt.toLongOrNull((String) raw);
            if (longValue == null) return 0;
            value = longValue.longValue();
        } else {
            return 0;
        }
        // 2147483648 is 2^31, so the accepted range is 0 through Integer.MAX_VALUE. Negative or
        // larger long values give 0.
        return value >= 0L && value < 2147483648L ? (int) value : 0;
    }
}
