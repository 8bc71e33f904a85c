/*
 * Turns one kind of container callback into fragment updates, bridge events or posted UI tasks.
 * The kind is an integer fixed when the handler is built. Each instance is a one-argument function
 * whose argument type depends on that kind: Boolean, String, Number, RoomInfo, FeedState or a
 * callback. The argument is cast without checks, so a mismatched type throws ClassCastException.
 * Kind 17 also records first-frame timing in the shared PlaybackClock state before notifying the
 * feed, the gift player and the page. Every kind returns Unit except 13, which passes back the
 * result of openHostSecondaryRoute.
 */
package app.live.container

import actions.TabSwitchTask
import android.os.SystemClock
import com.zb.live.sdk.LiveContainerFragment
import app.live.coord.FeedState
import app.live.coord.RoomMode
import app.live.feed.PlaybackClock
import app.live.feed.RoomInfo
import kotlinx.coroutines.launch
import app.bridge.AppContainer
import tasks.FlagRunnable

/**
 * eventKind picks one branch for the whole life of the instance; any value outside 0..18 goes to
 * the join-failure branch.
 */
class ContainerEventHandler(
    private val fragment: LiveContainerFragment,
    private val eventKind: Int
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (eventKind) {
            0 -> {
                // The flag is set before the reorder so updateVideoSurfaceOrder sees the new cover
                // visibility.
                val on = arg as Boolean
                fragment.feedCoversVisible = on
                fragment.updateVideoSurfaceOrder()
            }
            1 -> {
                fragment.emitFeedPagerDrag(arg as Boolean)
            }
            2 -> {
                val initial = arg as Boolean
                val payload = mapOf(
                    "initial" to initial,
                    "reason" to "network"
                )
                // The same pair is stored on the fragment as the latest feed-load event and also
                // emitted right away.
                val event = "live_feed_load_failed" to payload
                fragment.latestRecommendLoadEvent = event
                fragment.bridge.emitEvent("live_feed_load_failed", payload)
            }
            3 -> {
                val on = arg as Boolean
                fragment.bridge.emitEvent(
                    "live_feed_refreshing",
                    mapOf("refreshing" to on)
                )
            }
            4 -> {
                // The cast only checks the argument type. The resync runs on AppContainer.scope,
                // so invoke returns before it finishes, and it is skipped when no coordinator is
                // attached.
                arg as RoomInfo
                val coordinator = fragment.roomCoordinator
                if (coordinator != null) {
                    AppContainer.scope.launch {
                        coordinator.resyncRoom()
                    }
                }
            }
            5 -> {
                val visible = arg as Boolean
                val v = fragment.view
                // With no view (not yet created or already destroyed) the event is dropped instead
                // of posted.
                if (v != null) v.post(LiveContainerRunnable(fragment, visible))
            }
            6 -> {
                val open = arg as Boolean
                // The flag is stored first so applyPagerGestureBlock reads the panel state; the
                // string labels the cause.
                fragment.h5PanelBlocksPager = open
                fragment.applyPagerGestureBlock("live_setPanelOpen")
            }
            7 -> {
                val handled = arg as Boolean
                val v = fragment.view
                // Posted to the view so it runs on its thread; a null view drops it.
                if (v != null) v.post(FlagRunnable(fragment, handled, 4))
            }
            8 -> {
                val direction = arg as String
                val v = fragment.view
                if (v != null) v.post(TabSwitchTask(fragment, 29, direction))
            }
            9 -> {
                // Only true switches the page to room mode; false changes nothing here.
                if (arg as Boolean) {
                    fragment.webView.evaluateJavascript("document.documentElement.classList.add('spa-room-mode');document.documentElement.classList.remove('spa-feed-mode');", null)
                }
            }
            10 -> {
                // Sends the whole state snapshot to the page; a missing session goes out as null.
                val state = arg as FeedState
                fragment.bridge.emitEvent(
                    "live_mode_changed",
                    mapOf(
                        "mode" to state.mode.name,
                        "overlay" to state.overlay.name,
                        "roomId" to state.roomId,
                        "playing" to state.playing,
                        "capabilities" to state.capabilities.toMap(),
                        "session" to state.session?.toMap(),
                        "rtcUpgradedInPlace" to state.rtcUpgradedInPlace,
                        "errorMessage" to state.errorMessage,
                        "switchGeneration" to state.switchGeneration,
                        "feedNavContext" to state.feedNavContext
                    )
                )
                // After the page is told, the native pager layers, screen-capture state and host
                // callback follow the new mode.
                fragment.applyNativePagerLayerOrder(state.mode)
                // roomVisible is true only in ROOM mode.
                fragment.updateScreenCaptureState(roomVisible = state.mode == RoomMode.ROOM)
                AppContainer.containerCallback?.onModeChanged(state.mode.name)
            }
            11 -> {
                val msg = arg as String
                // Any pending room entry is cancelled with the failure message before the page
                // hears of the failure.
                fragment.roomEntryPresentation.pending?.let { s ->
                    fragment.cancelPendingRoomEntry(roomId = s.id, reason = msg)
                }
                fragment.bridge.emitEvent(
                    "live_enter_failed",
                    mapOf("message" to msg)
                )
            }
            12 -> {
                val ready = arg as Boolean
                // The web frame is refreshed only on a true value, and only when a secondary
                // window transition exists.
                if (ready) fragment.secondaryWindowTransition?.refreshWebFrame(fragment.webView)
            }
            13 -> {
                val url = arg as String
                // The only branch that returns a value other than Unit.
                return fragment.openHostSecondaryRoute(url)
            }
            14 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = arg as (Any?, Any?) -> Any?
                fragment.pendingPickCallback = callback
                fragment.ensureMediaPermissionThenPick()
            }
            15 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = arg as (Any?) -> Any?
                // The page is ready once #app has rendered children.
                fragment.webView.evaluateJavascript(
                    "!!(document.getElementById('app') && document.getElementById('app').children.length)",
                    FragmentValueCallback(2, callback)
                )
            }
            16 -> {
                val failed = arg as Boolean
                fragment.pageLoadFailed = failed
                fragment.applyPagerGestureBlock("page_load_error")
                // pageLoadFailed is stored before the gesture block is reapplied; the frame
                // refresh happens only on failure.
                if (failed) fragment.secondaryWindowTransition?.refreshWebFrame(fragment.webView)
            }
            17 -> {
                // toInt truncates wider numbers, such as a Long uid.
                val uid = (arg as Number).toInt()
                // An empty string stands in when no room is set, both in the logs and in the
                // emitted event.
                val roomId = AppContainer.roomState().roomId ?: ""
                // When a settle room is set and the frame is from another room, only a warm_ignore
                // line is logged, and no timing is recorded.
                if (PlaybackClock.settleRoomId.length > 0 && roomId != PlaybackClock.settleRoomId) {
                    // First frame of a room other than the one being settled.
                    PlaybackClock.log(
                        "RTC_PERF phase=first_frame seq=" + PlaybackClock.perfSeq + " room=" + roomId + " uid=" + uid +
                            " note=warm_ignore settle=" + PlaybackClock.settleRoomId + " " + PlaybackClock.phaseSummary()
                    )
                } else {
                    val now = SystemClock.elapsedRealtime()
                    // Keeps the earliest first-frame time; a later frame in the same settle does
                    // not move it.
                    if (PlaybackClock.firstFrameAt <= 0L) {
                        PlaybackClock.firstFrameAt = now
                    }
                    val settleMs = PlaybackClock.settleToFirstFrameMs()
                    // For example, settleMs 420 gives WARN(<500ms) and 120 gives OK(<300ms). A
                    // negative value is labelled no_settle.
                    val grade = when {
                        settleMs < 0L -> "no_settle"
                        settleMs < 300L -> "OK(<300ms)"
                        settleMs < 500L -> "WARN(<500ms)"
                        else -> "SLOW(>=500ms)"
                    }
                    PlaybackClock.log(
                        "RTC_FIRST_FRAME room=" + roomId + " uid=" + uid + " settleToFirstFrame=" + settleMs +
                            "ms grade=" + grade
                    )
                    PlaybackClock.log(
                        "RTC_PERF phase=first_frame seq=" + PlaybackClock.perfSeq + " room=" + roomId +
                            " uid=" + uid + " grade=" + grade +
                            " settleToFrame=" + PlaybackClock.sinceSettle(PlaybackClock.firstFrameAt) +
                            "ms preloadToFrame=" + PlaybackClock.between(PlaybackClock.preloadAt, PlaybackClock.firstFrameAt) +
                            "ms joinToFrame=" + PlaybackClock.between(PlaybackClock.joinAt, PlaybackClock.firstFrameAt) +
                            "ms promoteToFrame=" + PlaybackClock.between(PlaybackClock.promoteAt, PlaybackClock.firstFrameAt) +
                            "ms audioBeforeFrame=" +
                            (if (PlaybackClock.audioAt > 0L && PlaybackClock.audioAt < PlaybackClock.firstFrameAt) 1 else 0)
                    )
                    // The metric line is written only when a settle-to-frame time was measured.
                    if (settleMs >= 0L) {
                        PlaybackClock.log(
                            "METRIC settle_to_first_frame_ms=" + settleMs + " seq=" + PlaybackClock.metricSeq +
                                " index=" + PlaybackClock.metricIndex + " room=" + roomId + " grade=" + grade
                        )
                    }
                    PlaybackClock.finishPhase("first_frame")
                }
                // Runs in both branches, so the feed and the room video layer hear of every first
                // frame.
                fragment.feedController?.onFirstFrame(roomId)
                if (fragment.roomCoordinator?.mode == RoomMode.ROOM) {
                    fragment.syncRoomVideoLayerForCurrentStream()
                }
                val player = AppContainer.gifts()
                // The task is posted to the gift player's own handler rather than run on this
                // thread.
                player.handler.post(FlagRunnable(player, true, 3))
                fragment.bridge.emitEvent(
                    "rtc_first_frame",
                    mapOf("uid" to uid, "roomId" to (AppContainer.roomState().roomId ?: ""))
                )
            }
            18 -> {
                val uid = (arg as Number).toInt()
                fragment.bridge.emitEvent(
                    "rtc_video_resynced",
                    mapOf("uid" to uid, "roomId" to (AppContainer.roomState().roomId ?: ""))
                )
            }
            else -> {
                // Any unlisted kind is treated as an RTC join failure with a String message.
                val message = arg as String
                fragment.bridge.emitEvent(
                    "rtc_join_failed",
                    mapOf("message" to message, "roomId" to (AppContainer.roomState().roomId ?: ""))
                )
            }
        }
        return Unit
    }
}
