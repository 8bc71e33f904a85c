/*
 * Hosts the live H5 single-page app in a WebView layered over a native vertical feed pager, an RTC
 * video container and a gift overlay, and keeps those layers, the host window and the app-wide
 * AppContainer hooks in step with the page. onViewCreated claims the shared container slot, binds
 * the views, registers global callbacks, wires the feed controller and room coordinator, and then
 * starts the entry load; onDestroyView and onDestroy undo those registrations, clearing global
 * hooks only while this instance owns them. Native state reaches the page through bridge.emitEvent
 * and injected JavaScript, and page state comes back through calls such as
 * updateScreenCaptureState and onSecondaryPageRendered. For full-screen secondary pages,
 * prepareSecondaryPresentation hands the gesture root to a dialog behind a snapshot cover, and
 * restoreSurfaceToFragment with finishSecondaryDismiss puts it back and resets the shared
 * secondary fields.
 */
package com.zb.live.sdk

import actions.ForwardingCallback
import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import app.net.DelegatingCallback
import callbacks.RoomOpenAction
import com.zb.live.sdk.feed.LiveFeedPager
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveGestureFrameLayout
import com.zb.live.web.LiveWebView
import app.live.container.ContainerPage
import app.live.container.ContainerWebViewClient
import app.live.container.DeferredShowAction
import app.live.container.EntryLoader
import app.live.container.RoomStateQuery
import app.live.container.LiveHostActions
import app.live.container.ContainerEventHandler
import app.live.container.LiveBridgeActions
import app.live.container.LiveContainerListener
import app.live.container.LiveContainerRunnable
import app.live.container.SnapshotCallback
import app.live.container.OneShotChoice
import app.live.container.SecondaryDialogPresenter
import app.live.container.HostSecondaryReturnPoint
import app.live.container.PageLevel
import app.live.container.PageRouter
import app.live.container.ScreenCapturePageCallback
import app.live.container.PresentationMode
import app.live.container.PendingSubmissionHolder
import app.live.container.ScreenCapturePolicy
import app.live.container.SecondaryDialog
import app.live.container.LiveContainerFactory
import app.live.container.SecondaryPresentationCallbacks
import app.live.container.SessionInjector
import app.live.container.TabBarStyle
import app.live.container.ReadyCallback
import app.live.container.SnapshotCoverRemover
import app.live.container.WebFrameReadyHandler
import app.live.container.ViewHostCallback
import app.live.container.WindowReadyWaiter
import app.live.container.WindowSnapshotCover
import transfer.VersionInfo
import app.live.feed.FeedTask
import app.live.feed.FeedContext
import app.live.feed.FeedController
import feedcore.FeedRtcCallback
import app.live.feed.PlaybackClock
import app.live.feed.RoomInfo
import gift.GiftOverlayTask
import im.RoomExitAction
import app.chat.ChatLoopTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import app.camera.SessionJson
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import loadguard.PageLoadGuard
import logging.AppLog
import org.json.JSONException
import org.json.JSONObject
import app.live.room.RoomUtils
import app.live.coord.LiveRoomCoordinator
import app.live.coord.RoomMode
import app.live.coord.RoomSession
import datastore.CallLifecycleHandler
import rtc.RtcCommand
import rtc.RtcEventAdapter
import rtc.ToggleCommand
import app.bridge.AppContainer
import app.camera.MultiTypeHolder
import app.bridge.BridgeCallback
import runtime.ImObserver
import app.bridge.NavigationMode
import app.bridge.DeferredAction
import tasks.AttachTask

/**
 * WebView host for the live H5 (index.html SPA).
 */
class LiveContainerFragment : Fragment() {

  companion object {
    @JvmStatic
    @JvmOverloads
    fun create(
      theme: LiveTheme?,
      finishHostOnClose: Boolean,
      page: ContainerPage,
      navigationMode: NavigationMode = NavigationMode.HEADER_ENTRIES,
      embedMode: TabBarStyle = TabBarStyle.BOTTOM_TABS,
      secondaryPresentation: PresentationMode = PresentationMode.AUTOMATIC,
    ): LiveContainerFragment = LiveContainerFactory.create(
      LiveContainerFactory(), theme, finishHostOnClose, page, navigationMode, embedMode, secondaryPresentation, 0,
    )

    // The forms of this fragment's inline lambdas that the merged Java callbacks name
    // (FragmentValueCallback kinds 0-1, LiveContainerListener, LiveContainerRunnable kinds 0-2).
    @JvmStatic
    fun onBackJsResult(fragment: LiveContainerFragment, result: String?) {
      // evaluateJavascript hands back a JSON-encoded value, so a JS string '1' arrives as "\"1\"",
      // with the quotes included. Both that form and a bare 1 count as handled by the page. Any
      // other result, including null or "\"0\"", posts the native fallback to the UI thread.
      if (result != "\"1\"" && result != "1") fragment.activity?.runOnUiThread(LiveContainerRunnable(fragment, 1))
    }

    @JvmStatic
    fun onStandaloneBackResult(fragment: LiveContainerFragment, result: String?) {
      // A null result becomes "close". Otherwise surrounding quotes are stripped, so "\"close\""
      // becomes close and "\"1\"" becomes 1. Only 1 keeps the fragment open.
      val answer = result?.trim()?.removeSurrounding("\"") ?: "close"
      if (answer != "1") fragment.activity?.runOnUiThread(LiveContainerRunnable(fragment, 2))
    }

    @JvmStatic
    fun onPickImageResult(fragment: LiveContainerFragment, uri: Uri?) {
      // The pending callback is taken and cleared before any work, so a second result for the same
      // pick cannot invoke it twice. A cancelled pick (null uri) reports (null, null) straight
      // away.
      val callback = fragment.pendingPickCallback ?: return
      fragment.pendingPickCallback = null
      if (uri == null) {
        callback(null, null)
        return
      }
      // The copy runs on the IO dispatcher, and the callback fires from there with the cached
      // path. runCatching turns any copy failure into a null path, not an exception.
      AppContainer.scope.launch(Dispatchers.IO) { callback(runCatching { fragment.copyUriToCache(uri) }.getOrNull(), null) }
    }

    @JvmStatic
    fun onMediaPermissionResult(fragment: LiveContainerFragment, granted: Boolean?) {
      // When permission is granted, the flow goes back through ensureMediaPermissionThenPick,
      // which checks the permission again before it opens the picker.
      if (granted == true) {
        fragment.ensureMediaPermissionThenPick()
        return
      }
      val callback = fragment.pendingPickCallback
      fragment.pendingPickCallback = null
      callback?.invoke(null, "permission_denied")
    }

    @JvmStatic
    fun onApplyKeyboardInsets(fragment: LiveContainerFragment, view: View, insets: WindowInsetsCompat): WindowInsetsCompat =
      fragment.applyKeyboardInsets(view, insets)

    @JvmStatic
    fun onRecoverSurfaceRunnable(fragment: LiveContainerFragment) {
      // Skipped once the fragment is detached or its views were never set up, because the body
      // touches the views and the feed controller.
      if (!fragment.isAdded || !fragment.viewsReady) return
      val controller = fragment.feedController
      if (fragment.isInRoomMode()) {
        fragment.syncRoomVideoLayerForCurrentStream()
        controller?.getCurrentRoom()?.let { center ->
          controller.detachCenter()
          controller.postToPager(FeedTask(controller, center, 1))
        }
      }
      // The RTC command is posted even outside room mode, matching the tail of
      // recoverSurfaceAfterWindowMove.
      val rtc = AppContainer.controller()
      rtc.post(RtcCommand(5, rtc))
    }

    @JvmStatic
    fun onBackHistoryRunnable(fragment: LiveContainerFragment) {
      if (!fragment.isAdded || !fragment.viewsReady) return
      // Web history comes first. Only when the WebView has nothing to go back to does a standalone
      // host (finishHostOnClose) finish its Activity; an embedded host does nothing here.
      if (fragment.webView.canGoBack()) fragment.webView.goBack() else if (fragment.finishHostOnClose) fragment.activity?.finish()
    }

    @JvmStatic
    fun onStandaloneCloseRunnable(fragment: LiveContainerFragment) {
      // Closing is skipped after detach or when the views were never set up.
      if (fragment.isAdded && fragment.viewsReady) fragment.performClose()
    }

    /**
     * The ARG_ keys below are the Bundle keys that onCreate reads back; a missing or unparsable
     * value falls back to the defaults chosen there.
     */
    private const val TAG = "LiveContainerFragment"
    private const val ARG_FINISH_HOST_ON_CLOSE = "finish_host_on_close"
    private const val ARG_THEME = "extra_theme"
    private const val ARG_PAGE = "extra_page"
    private const val ARG_NAVIGATION_MODE = "extra_navigation_mode"
    private const val ARG_EMBED_MODE = "extra_embed_mode"
    private const val ARG_SECONDARY_PRESENTATION = "extra_secondary_presentation"
    /**
     * Delay in milliseconds before dismissSecondaryAfterPrimaryPaint gives up waiting for the
     * primary page's paint signal and dismisses the full-screen secondary on its own.
     */
    private const val SECONDARY_RENDER_FALLBACK_MS = 300L

    /**
     * Starting value for systemInsetsCssPx, so the first real inset map that differs from all
     * zeros is emitted to the page.
     */
    private val ZERO_SYSTEM_INSETS: Map<String, Any> = mapOf(
      "top" to 0,
      "right" to 0,
      "bottom" to 0,
      "left" to 0
    )
  }

  /**
   * Created in onViewCreated from the WebView; any emitEvent call before that point throws, since
   * the property is lateinit.
   */
  lateinit var bridge: LiveBridge
  lateinit var containerTheme: LiveTheme
  /**
   * Bumped by every resolveAndLoadEntry and by onDestroyView. EntryLoader gets the value current
   * at launch, so a load that finishes after a newer load or after view teardown carries an
   * outdated number.
   */
  @JvmField var entryLoadGeneration: Int = 0
  /**
   * Built in maybeAttachNativeFeed and reset field by field, then set to null, in onDestroyView.
   * The many ?. calls handle the stretch before setup and after teardown.
   */
  @JvmField var feedController: FeedController? = null
  var feedCoversVisible: Boolean = false
  private var feedPager: LiveFeedPager? = null
  @JvmField var gestureRoot: LiveGestureFrameLayout? = null
  private var giftContainer: ViewGroup? = null
  /** H5 panel (chat / gift) is open and blocks pager touches. */
  var h5PanelBlocksPager: Boolean = false
  /**
   * Last pixel height handed to setPassThroughTopInsetPx; updateHeaderTouchInset skips the call
   * when the new value matches.
   */
  private var homeHeaderInsetPx: Int = 0
  /**
   * Set only by openHostSecondaryRoute when the host opened the recharge route inside the home
   * container. It makes performClose and dispatchBack return to hostSecondaryReturnPoint instead
   * of closing.
   */
  @JvmField var hostOpenedSecondaryRoot: Boolean = false
  /**
   * Set while performClose is navigating back to the host return point. It blocks repeated closes
   * and back presses, and lets onSecondaryPageRendered dismiss the dialog once the return page
   * paints.
   */
  private var hostSecondaryClosePending: Boolean = false
  @JvmField var hostSecondaryReturnPoint: HostSecondaryReturnPoint? = null
  /**
   * The visibility that syncHostVisibility last acted on. WebView pause and resume, RTC toggles
   * and app_lifecycle events fire only when the computed value differs from this one.
   */
  var hostVisible: Boolean = false
  var imeBlocksPager: Boolean = false
  /**
   * Uptime of the last live_feed_pager_offset event, used to throttle non-idle offsets to one per
   * 16 ms.
   */
  private var lastFeedOffsetEmitMs: Long = 0L
  /**
   * The level last reported to the host. notifyHostPageLevel reports only changes, and
   * onDestroyView resets it to null so a new view reports again.
   */
  private var lastHostPageLevel: PageLevel? = null
  var latestRecommendLoadEvent: Pair<*, *>? = null
  /**
   * Makes enterLiveModuleIfNeeded start the module entry once for each fragment instance.
   */
  private var liveModuleEntryStarted: Boolean = false
  /**
   * The three originalSurface fields record where the gesture root sat before it moved into the
   * secondary dialog. moveSurfaceToOriginalParent reads them, and finishSecondaryDismiss resets
   * them to null, -1 and null.
   */
  @JvmField var originalSurfaceLayoutParams: ViewGroup.LayoutParams? = null
  @JvmField var originalSurfaceParent: ViewGroup? = null
  /**
   * True only when AppContainer.attachContainer accepted this instance. Setup in onViewCreated and
   * the global-hook cleanup in onDestroyView and onDestroy are gated on it.
   */
  private var ownerClaimed: Boolean = false
  /**
   * True only when this fragment itself added FLAG_SECURE to the host window. The flag is then
   * cleared later only if this fragment added it, so a flag already set by someone else is left in
   * place.
   */
  private var ownsSecureWindowFlag: Boolean = false
  /**
   * When true, it joins imeBlocksPager in keeping the pager from taking touches; onDestroyView
   * resets it.
   */
  var pageLoadFailed: Boolean = false
  var pageLoadGuard: PageLoadGuard? = null
  @Volatile
  @JvmField var pendingPickCallback: ((String?, String?) -> Any?)? = null
  private var playerController: RoomUtils? = null
  @JvmField var roomCoordinator: LiveRoomCoordinator? = null
  private lateinit var rtcContainer: ViewGroup
  @JvmField var screenCaptureRoomVisible: Boolean = false
  /**
   * Page name whose first paint the full-screen secondary is waiting for. Null means no specific
   * page is awaited, which is always the case for the room page.
   */
  private var secondaryAwaitingPage: String? = null
  @JvmField var secondaryDialog: Dialog? = null
  /**
   * Incremented by every prepare, restore and secondary-level state update. A delayed fallback
   * dismiss captures the value and runs only if it is still current.
   */
  private var secondaryDismissToken: Int = 0
  @JvmField var secondaryEntryPainted: Boolean = false
  @JvmField var secondaryPresented: Boolean = false
  /**
   * True from the moment the secondary dialog starts being shown, or the surface starts going
   * back, until finishSecondaryDismiss or a failure clears it. Several paths refuse to start a new
   * move while it is set.
   */
  @JvmField var secondaryTransitionInFlight: Boolean = false
  var secondaryWindowTransition: WindowSnapshotCover? = null
  @JvmField var viewsReady: Boolean = false
  lateinit var webView: LiveWebView
  /**
   * Keyboard height in CSS pixels last sent as system_keyboard. The initial -1 makes the first
   * value, even 0, go out.
   */
  private var lastKeyboardHeightPx: Int = -1
  @JvmField var feedSurfaceVisible: Boolean = true
  /**
   * Base URL for index.html and room.html. When blank, openFeedPage and openRoomPage take the
   * directory of the WebView's current URL instead.
   */
  @JvmField var h5BaseUrl: String = ""
  private var systemInsetsCssPx: Map<String, Any> = ZERO_SYSTEM_INSETS
  @JvmField var containerPage: ContainerPage = ContainerPage.HOME
  var navigationMode: NavigationMode = NavigationMode.HEADER_ENTRIES
  var embedMode: TabBarStyle = TabBarStyle.BOTTOM_TABS
  private var secondaryPresentation: PresentationMode = PresentationMode.AUTOMATIC
  var finishHostOnClose: Boolean = true
  /**
   * Lowercase page name that drives screen-capture policy and page-level routing. onCreate seeds
   * it from the ContainerPage name, for example HOME becomes home, and updateScreenCaptureState
   * replaces it.
   */
  @JvmField var screenCapturePage: String = "home"
  /**
   * Continuations waiting for the full-screen secondary to be ready. completeSecondaryPreparation
   * drains them, and a non-empty list also tells dispatchBack that a presentation is in progress.
   */
  private val secondaryPrepareCallbacks = ArrayList<(Boolean) -> Any?>()
  /**
   * -1 means no index was recorded. moveSurfaceToOriginalParent clamps it into range, so -1
   * inserts at position 0.
   */
  @JvmField var originalSurfaceIndex: Int = -1
  /**
   * Holds a room entry that is still being presented. While pending is set, currentPageLevel
   * reports SECONDARY and back presses cancel the entry.
   */
  val roomEntryPresentation = PendingSubmissionHolder()

  /**
   * Registered at construction, as the Activity Result API requires before the fragment is
   * created. The result handler repeats onPickImageResult: it clears the pending callback first,
   * reports (null, null) on cancel, and copies on IO otherwise.
   */
  @JvmField
  val pickImageLauncher: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
      val callback = pendingPickCallback
      pendingPickCallback = null
      if (callback == null) return@registerForActivityResult
      if (uri == null) {
        callback(null, null)
        return@registerForActivityResult
      }
      AppContainer.scope.launch(Dispatchers.IO) {
        val path = runCatching { copyUriToCache(uri) }.getOrNull()
        callback(path, null)
      }
    }

  /**
   * A denied permission reports (null, "permission_denied") to the waiting H5 callback; a grant
   * goes straight to the picker without checking again.
   */
  private val requestMediaPermission: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (granted) {
        launchImagePicker()
        return@registerForActivityResult
      }
      val callback = pendingPickCallback
      pendingPickCallback = null
      callback?.invoke(null, "permission_denied")
    }

  /**
   * The dark theme uses dark bar styles with a transparent scrim. The light theme keeps the status
   * bar transparent and gives the navigation bar black at alpha 102 of 255.
   */
  private fun applyEdgeToEdge(theme: LiveTheme) {
    val hostActivity = activity ?: return
    if (theme == LiveTheme.DARK) {
      hostActivity.enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
      return
    }
    hostActivity.enableEdgeToEdge(
      SystemBarStyle.light(0, 0),
      SystemBarStyle.light(Color.argb(102, 0, 0, 0), Color.argb(102, 0, 0, 0)),
    )
  }

  /**
   * Brings the gift layer forward and then the WebView, so the final order is the WebView on top,
   * the gift overlay under it, and the other children below both.
   */
  private fun applyGiftLayerOrder() {
    giftContainer?.bringToFront()
    webView.bringToFront()
  }

  /**
   * Does nothing when the fragment has no Activity window, for example after detach.
   */
  private fun applyKeepScreenOn(on: Boolean) {
    val window = activity?.window ?: return
    if (on) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  /**
   * Puts the layers and touch routing back to their base state for the given mode. The pager shows
   * when the feed surface is visible or in room mode, the WebView stops passing touches through,
   * and the H5 panel block is dropped, so only the keyboard or a failed page load still blocks the
   * pager.
   */
  fun applyNativePagerLayerOrder(mode: RoomMode) {
    val pager = feedPager
    // Example: with feedSurfaceVisible false and mode FEED, the pager goes GONE; with mode ROOM,
    // it stays VISIBLE either way.
    val pagerVisible = feedSurfaceVisible || mode == RoomMode.ROOM
    pager?.visibility = if (pagerVisible) View.VISIBLE else View.GONE
    webView.alpha = 1f
    h5PanelBlocksPager = false
    webView.setPanelBlocksPassThrough(imeBlocksPager || pageLoadFailed)
    webView.setPassThroughTouches(false)
    webView.setRoomChromePassThrough(false)
    gestureRoot?.setPanelBlocksPager(imeBlocksPager || pageLoadFailed)
    // In room mode the RTC video is unhidden and the covers follow the current stream's render
    // state before layers are reordered.
    if (mode == RoomMode.ROOM) {
      AppContainer.controller().setVideoHidden(false)
      syncRoomVideoLayerForCurrentStream()
    }
    // The screen stays on only while in room mode, and the flag is cleared when going back to the
    // feed.
    applyKeepScreenOn(mode == RoomMode.ROOM)
    syncPagerVerticalIntercept(mode)
    gestureRoot?.setPagerView(pager)
    applyGiftLayerOrder()
    gestureRoot?.invalidate()
  }

  /**
   * Recomputes the block from all three sources, so clearing one of them does not lift a block
   * another still holds. The block is applied to both the WebView's pass-through and the gesture
   * root.
   */
  fun applyPagerGestureBlock(source: String) {
    val blocked = h5PanelBlocksPager || imeBlocksPager || pageLoadFailed
    webView.setPanelBlocksPassThrough(blocked)
    gestureRoot?.setPanelBlocksPager(blocked)
    if (AppLog.debugEnabled) {
      AppLog.debug("FeedAccept", "TOUCH_PANEL_BLOCK blocked=$blocked source=$source")
    }
  }

  /**
   * With coverCenterPoster true, the RTC command is not posted and the poster stays above the
   * video. The pager is brought forward first, and applyGiftLayerOrder then puts the gift layer
   * and the WebView above it.
   */
  private fun applyVideoSurfaceOrder(coverCenterPoster: Boolean) {
    feedPager?.bringToFront()
    if (!coverCenterPoster) {
      val rtc = AppContainer.controller()
      rtc.post(RtcCommand(5, rtc))
    }
    applyGiftLayerOrder()
  }

  /**
   * The seamless, nativeFeedPager and debuggable flags go both at the top level and inside the
   * session object, so page code that reads either place sees them. The stream object carries the
   * session's viewerCount.
   */
  private fun buildEnterPayload(room: RoomInfo, session: RoomSession): JSONObject =
    JSONObject()
      .put("mode", "room")
      .put("stream", buildStreamPayload(room).put("viewerCount", session.viewerCount))
      .put(
        "session",
        JSONObject(session.toJson())
          .put("seamless", true)
          .put("nativeFeedPager", true)
          .put("debuggable", AppLog.debugEnabled)
      )
      .put("seamless", true)
      .put("nativeFeedPager", true)
      .put("debuggable", AppLog.debugEnabled)

  /**
   * isLive is always sent as false here; the payload carries only the room's identity and host
   * fields.
   */
  @Throws(JSONException::class)
  fun buildStreamPayload(room: RoomInfo): JSONObject =
    JSONObject()
      .put("id", room.id)
      .put("title", room.title)
      .put("cover", room.coverUrl)
      .put("hostName", room.hostName)
      .put("avatar", room.avatar)
      .put("hostUserId", room.hostUserId)
      .put("isLive", false)

  /**
   * take returns null unless a pending entry for this roomId exists, so a stale or duplicate
   * cancel does nothing. Otherwise the exit runs after coverBeforeRoomExit.
   */
  fun cancelPendingRoomEntry(roomId: String, reason: String? = null) {
    val pending = roomEntryPresentation.take(roomId) ?: return
    coverBeforeRoomExit(RoomExitAction(this, roomId, reason, pending, 2))
  }

  /**
   * Runs only after a host-opened secondary root. It clears the entry marker both from
   * sessionStorage and from window.__LIVE_HOST_ENTRY__ that injectHostStandaloneGuard set.
   */
  private fun clearHostSecondaryEntry() {
    if (!hostOpenedSecondaryRoot) return
    hostOpenedSecondaryRoot = false
    webView.evaluateJavascript(
      "(function(){try{sessionStorage.removeItem('__LIVE_HOST_ENTRY__');}catch(e){}window.__LIVE_HOST_ENTRY__='';})();",
      null,
    )
  }

  /**
   * Copies and clears the list before invoking anything, so a continuation that calls
   * prepareSecondaryPresentation again is queued for a later round and is not run in this loop. A
   * throwing continuation is logged, and the rest still run.
   */
  fun completeSecondaryPreparation(ready: Boolean) {
    val callbacks = secondaryPrepareCallbacks.toList()
    secondaryPrepareCallbacks.clear()
    callbacks.forEach { callback ->
      runCatching { callback(ready) }.exceptionOrNull()?.let { error ->
        AppLog.error(TAG, "secondary continuation failed", error)
      }
    }
  }

  /**
   * Copies picked content into cacheDir/live_pick and returns the absolute path, or null when the
   * resolver cannot open the stream. It does blocking I/O and is called from the IO dispatcher.
   */
  @Throws(IOException::class)
  fun copyUriToCache(uri: Uri): String? {
    val resolver = requireContext().contentResolver
    // A missing MIME type becomes the empty string, which falls through to the bin extension
    // unless MimeTypeMap knows it.
    val mime = resolver.getType(uri) ?: ""
    // Substring checks come first, so any type containing png, webp or gif maps to that extension.
    // Example: image/png gives png, audio/x-m4a gives m4a, and an unknown type with no mapping
    // gives bin.
    val extension = when {
      mime.contains("png") -> "png"
      mime.contains("webp") -> "webp"
      mime.contains("gif") -> "gif"
      mime == "audio/mp4" || mime == "audio/x-m4a" -> "m4a"
      mime == "audio/mpeg" -> "mp3"
      mime == "video/mp4" -> "mp4"
      else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
    }
    val dir = File(requireContext().cacheDir, "live_pick").apply { mkdirs() }
    // The name is made unique only by millisecond time, and the img_ prefix is used for audio and
    // video picks too.
    val dest = File(dir, "img_${System.currentTimeMillis()}.$extension")
    // The input stream is closed by use, and the output file is closed even if the copy throws. An
    // IOException still propagates to the caller.
    val input = resolver.openInputStream(uri) ?: return null
    input.use { stream ->
      FileOutputStream(dest).use { output -> stream.copyTo(output) }
    }
    return dest.absolutePath
  }

  /**
   * Runs afterCover at once when no window transition exists. Otherwise the transition first
   * changes its cover, told whether the container page resolves to PRIMARY with the room treated
   * as not visible, and then runs afterCover.
   */
  fun coverBeforeRoomExit(afterCover: () -> Any?) {
    val primary =
      PageRouter.resolvePageLevel(
        containerPage,
        screenCapturePage,
        false,
        false,
      ) == PageLevel.PRIMARY
    val transition = secondaryWindowTransition
    if (transition != null) {
      transition.changeContent(primary, afterCover)
    } else {
      afterCover()
    }
  }

  /**
   * A pending room entry forces SECONDARY whatever the page is. Otherwise the level comes from the
   * container page, the current capture page and whether the room is visible.
   */
  fun currentPageLevel(): PageLevel {
    if (roomEntryPresentation.pending != null) return PageLevel.SECONDARY
    return PageRouter.resolvePageLevel(
      containerPage,
      screenCapturePage,
      screenCaptureRoomVisible,
      false,
    )
  }

  /**
   * Falls back to dismissing the full-screen secondary if the primary page never reports its paint.
   */
  private fun dismissSecondaryAfterPrimaryPaint(page: String) {
    // Runs only while a full-screen secondary is shown. Each call bumps the token, so only the
    // latest scheduled fallback can fire.
    if (!secondaryPresented || !usesSdkFullScreenSecondary()) return
    val token = ++secondaryDismissToken
    // After 300 ms it dismisses only if no newer token was issued, the secondary is still shown,
    // no page is awaited, and the level is still PRIMARY. Any prepare, restore or secondary update
    // in between cancels it through the token.
    gestureRoot?.postDelayed({
      if (token == secondaryDismissToken && secondaryPresented && secondaryAwaitingPage == null &&
        currentPageLevel() == PageLevel.PRIMARY
      ) {
        AppLog.warn(TAG, "secondary rendered signal timeout page=$page", null)
        dismissSecondaryPresentation()
      }
    }, SECONDARY_RENDER_FALLBACK_MS)
  }

  /**
   * Starts taking down the full-screen secondary. It does nothing while the cover animates, exits
   * the half-entered state when presentation was still in flight, and otherwise marks the move in
   * flight before handing the surface back.
   */
  internal fun dismissSecondaryPresentation() {
    val transition = secondaryWindowTransition
    if (transition != null && transition.animating) return
    // Not yet presented but in flight with a transition means the entry was interrupted, so the
    // alternate exit notice goes to the host before the surface returns. With no transition there
    // is nothing to undo.
    if (!secondaryPresented) {
      if (secondaryTransitionInFlight && transition != null) {
        notifySecondaryLifecycle(SecondaryPresentationCallbacks.willExitSecondaryAlt)
        restoreSurfaceToFragment(fromSubscription = true)
      }
      return
    }
    // A presented secondary that is already in flight without a transition is left alone, so the
    // same exit is not started twice.
    if (secondaryTransitionInFlight && transition == null) return
    secondaryTransitionInFlight = true
    notifySecondaryLifecycle(SecondaryPresentationCallbacks.willExitSecondaryPrimary)
    restoreSurfaceToFragment(fromSubscription = true)
  }

  /**
   * Asks the page whether it can go back from a standalone page. At the page root, at root/, or
   * when no handler exists, the script returns close, and any answer other than 1 closes the
   * container.
   */
  private fun dispatchStandaloneBack(page: String = containerPage.path) {
    // The page path is spliced into the script as a quoted JS string. Example: with page
    // /recharge, a hash of #/recharge?x=1 normalizes to /recharge and returns close.
    val js = "(function(){var hash=(location.hash||'').replace(/^#/,'').split('?')[0];if(hash.charAt(0)!=='/')hash='/'+hash;if(!hash||hash==='/')return 'close';var root='" +
      page +
      "';if(hash===root||hash===root+'/')return 'close';try{if(window.LiveSpa&&LiveSpa.handleBack){return LiveSpa.handleBack()?'1':'0';}}catch(e){}return 'close';})();"
    webView.evaluateJavascript(js) { result ->
      var answer = result?.trim() ?: "close"
      // Strips one pair of JSON quotes, so "\"1\"" becomes 1. Shorter or unquoted results are kept
      // as they are.
      if (answer.length >= 2 && answer.startsWith("\"") && answer.endsWith("\"")) {
        answer = answer.substring(1, answer.length - 1)
      }
      // performClose runs on the UI thread and only if the fragment is still attached with views,
      // since the result may arrive after teardown.
      if (answer != "1") {
        activity?.runOnUiThread {
          if (isAdded && viewsReady) {
            performClose()
          }
        }
      }
    }
  }

  /**
   * Tells the page which feed index and room are centered, together with the RTC-joined room
   * (empty when none) and the feed context, and logs the RTC ownership state for the same moment.
   */
  fun emitFeedIndexChanged(index: Int, roomId: String) {
    val rtcRoomId = AppContainer.controller().joinedRoomId ?: ""
    val feedNavContext = feedController?.feedMode?.value ?: ""
    PlaybackClock.log("BRIDGE_INDEX_CHANGED index=$index room=$roomId ${PlaybackClock.snapshot()}")
    val hostRoomId = AppContainer.controller().hostRoomId() ?: ""
    // roomLocked is true only when some room is joined and the controller reports owning it;
    // rtcOwnedByRoom asks the same about the centered room.
    val roomLocked = rtcRoomId.isNotBlank() && AppContainer.controller().ownsRoom(rtcRoomId)
    val rtcOwnedByRoom = AppContainer.controller().ownsRoom(roomId)
    PlaybackClock.logIndexEmit(
      "bridge_index_emit",
      feedNavContext,
      index,
      roomId,
      rtcRoomId,
      hostRoomId,
      roomLocked,
      rtcOwnedByRoom,
      "mode=${roomCoordinator?.mode?.name ?: ""}",
    )
    // feedNavContext is the empty string when there is no feed controller or mode.
    bridge.emitEvent(
      "live_feed_index_changed",
      mapOf("index" to index, "roomId" to roomId, "rtcRoomId" to rtcRoomId, "feedNavContext" to feedNavContext),
    )
  }

  /**
   * offsetY defaults to 0 and centerIndex to -1 when the pager or controller is gone.
   */
  fun emitFeedPagerDrag(dragging: Boolean) {
    bridge.emitEvent(
      "live_feed_pager_drag",
      mapOf(
        "dragging" to dragging,
        "offsetY" to (feedPager?.dragOffsetY ?: 0f),
        "centerIndex" to (feedController?.currentIndex ?: -1),
      ),
    )
  }

  /**
   * Room-mode RTC syncing happens on every call, before throttling, so it never misses a frame.
   * The page event is rate-limited, and idle always goes through so the final position is not
   * lost.
   */
  fun emitFeedPagerOffset(centerIndex: Int, offsetY: Float, pageHeight: Int, phase: String) {
    if (roomCoordinator?.mode == RoomMode.ROOM) syncRoomRtcDragOffset(offsetY, phase)
    val now = SystemClock.uptimeMillis()
    // Example: calls at 100 ms and 110 ms with phase drag send only the first; one at 117 ms sends
    // again, because 17 is not under 16.
    if (phase != "idle" && now - lastFeedOffsetEmitMs < 16L) return
    lastFeedOffsetEmitMs = now
    bridge.emitEvent(
      "live_feed_pager_offset",
      mapOf(
        "centerIndex" to centerIndex, "offsetY" to offsetY, "pageHeight" to pageHeight, "phase" to phase,
      ),
    )
  }

  /**
   * Re-sends the last computed CSS insets, or all zeros before any inset pass.
   */
  fun emitSystemInsets() {
    bridge.emitEvent("system_insets", systemInsetsCssPx)
  }

  /**
   * The permission depends on the API level through mediaPermission; when it is missing, the
   * picker opens only after the request result comes back.
   */
  fun ensureMediaPermissionThenPick() {
    if (hasMediaPermission()) {
      launchImagePicker()
      return
    }
    requestMediaPermission.launch(mediaPermission())
  }

  /**
   * Kept as a public name for syncing the room video layer.
   */
  fun ensureRoomVideoLayer() {
    syncRoomVideoLayerForCurrentStream()
  }

  /**
   * Only the home container starts the module entry, at most once per fragment, and on the IO
   * dispatcher.
   */
  fun enterLiveModuleIfNeeded(versionInfo: VersionInfo) {
    if (containerPage == ContainerPage.HOME && !liveModuleEntryStarted) {
      liveModuleEntryStarted = true
      AppContainer.scope.launch(Dispatchers.IO) { versionInfo.enter() }
    }
  }

  /**
   * Tears down the full-screen secondary in full and puts every secondary field back to its idle
   * value. It finishes with pending continuations told false, the host tabs visibility resynced
   * and the surface recovered.
   */
  fun finishSecondaryDismiss(fromSubscription: Boolean) {
    secondaryAwaitingPage = null
    secondaryEntryPainted = false
    secondaryWindowTransition?.let { transition ->
      val cover = transition.cover
      val root = transition.host
      val pending = transition.pendingTimeouts
      // Marking the transition closed and bumping its generation lets any callback holding the old
      // generation value see that it is outdated. The pending window-ready action is invoked once
      // and dropped.
      transition.closed = true
      transition.generation++
      transition.pendingAction?.invoke()
      transition.pendingAction = null
      // Removes every delayed runnable the transition registered on its host view, and then the
      // cover view and its bitmap.
      for (runnable in pending) {
        root.removeCallbacks(runnable as Runnable)
      }
      pending.clear()
      root.removeView(cover)
      cover.bitmap = null
      cover.invalidate()
    }
    secondaryWindowTransition = null
    secondaryPresented = false
    secondaryDialog?.dismiss()
    secondaryDialog = null
    originalSurfaceParent = null
    originalSurfaceIndex = -1
    originalSurfaceLayoutParams = null
    secondaryTransitionInFlight = false
    // Continuations still waiting are told the presentation failed, so callers that queued work do
    // not hang.
    completeSecondaryPreparation(false)
    hostSecondaryClosePending = false
    hostSecondaryReturnPoint = null
    gestureRoot?.requestApplyInsets()
    syncHostVisibility()
    // After the surface moves back, layout, covers and the RTC view are refreshed on the next
    // frame.
    recoverSurfaceAfterWindowMove()
    if (fromSubscription) {
      notifySecondaryLifecycle(SecondaryPresentationCallbacks.didExitSecondary)
      AppLog.info(TAG, "secondary full-screen dismissed")
    }
  }

  /**
   * Checks whichever permission mediaPermission picks for this API level.
   */
  private fun hasMediaPermission(): Boolean =
    ContextCompat.checkSelfPermission(requireContext(), mediaPermission()) == PackageManager.PERMISSION_GRANTED

  /**
   * Only non-home containers get the guard. It records the page in window and sessionStorage, and
   * installs one capture-phase click listener, kept to one by __LIVE_HOST_BACK_GUARD__.
   */
  fun injectHostStandaloneGuard() {
    if (containerPage == ContainerPage.HOME) return
    val page = containerPage.name.lowercase(Locale.ROOT)
    val guardPage = containerPage.path
    // At the page's root route, a click on an element matching the back-button selectors is
    // swallowed and turned into an app_close message to NativeBridge. Away from the root, clicks
    // behave as usual.
    webView.evaluateJavascript(
      "(function(){window.__LIVE_HOST_ENTRY__='$page';try{sessionStorage.setItem('__LIVE_HOST_ENTRY__','$page')}catch(e){}if(window.__LIVE_HOST_BACK_GUARD__)return;window.__LIVE_HOST_BACK_GUARD__=true;var root='$guardPage" +
        "';function atRoot(){var h=(location.hash||'').replace(/^#/,'').split('?')[0];if(h.charAt(0)!=='/')h='/'+h;return h===root||h===root+'/';}function closeHost(){try{window.NativeBridge.postMessage(JSON.stringify({action:'app_close',params:{},callbackId:''}));}catch(e){}}document.addEventListener('click',function(e){if(!atRoot())return;var t=e.target;if(!t||!t.closest)return;if(!t.closest('[aria-label=\"返回\"],.r-back-btn,.stack-back'))return;e.preventDefault();e.stopImmediatePropagation();closeHost();},true);})();",
      null,
    )
  }

  /**
   * Session injection runs on the IO dispatcher and gets the fragment itself.
   */
  fun injectSession() {
    AppContainer.scope.launch(Dispatchers.IO) { SessionInjector.inject(this@LiveContainerFragment) }
  }

  /**
   * Sets four data-live-* attributes on the root element, merges the same config into
   * window.__LIVE_SESSION__, and sends a container_config event when the page listener exists.
   */
  fun injectTheme() {
    val theme = containerTheme.name.lowercase(Locale.ROOT)
    // embed is the opposite of finishHostOnClose: a standalone host sends false and an embedded
    // host sends true.
    val embed = (!finishHostOnClose).toString()
    val embedModeId = embedMode.h5Value
    val navigationModeId = when (navigationMode) {
      NavigationMode.HEADER_ENTRIES -> "header-entries"
      NavigationMode.BOTTOM_TABS -> "bottom-tabs"
    }
    webView.evaluateJavascript(
      "(function(){document.documentElement.setAttribute('data-live-theme','$theme" +
        "');document.documentElement.setAttribute('data-live-embed','$embed" +
        "');document.documentElement.setAttribute('data-live-embed-mode','$embedModeId" +
        "');document.documentElement.setAttribute('data-live-navigation','$navigationModeId" +
        "');var c={tabEmbed:$embed,embedMode:'$embedModeId',navigationMode:'$navigationModeId" +
        "'};window.__LIVE_SESSION__=Object.assign({},window.__LIVE_SESSION__||{},c);if(window.LiveBridge&&window.LiveBridge.onNativeEvent){window.LiveBridge.onNativeEvent({event:'container_config',data:c});}})();",
      null,
    )
  }

  /**
   * False when no coordinator exists yet.
   */
  fun isInRoomMode(): Boolean =
    roomCoordinator?.mode == RoomMode.ROOM

  /**
   * If launching throws, the waiting H5 callback gets (null, null) and is cleared, so it is not
   * left pending.
   */
  private fun launchImagePicker() {
    runCatching {
      pickImageLauncher.launch("image/*")
    }.onFailure {
      val callback = pendingPickCallback
      pendingPickCallback = null
      callback?.invoke(null, null)
    }
  }

  /**
   * Builds the feed stack in order: pager, player, FeedController, LiveRoomCoordinator. It
   * cross-wires their callbacks to this fragment and the RTC controller, publishes global
   * handlers, starts the controller and shows the feed in FEED mode. It requires the layout to
   * contain live_feed_pager.
   */
  private fun maybeAttachNativeFeed(view: View) {
    val pager: LiveFeedPager? = view.findViewById(R.id.live_feed_pager)
    feedPager = pager
    val player = RoomUtils()
    playerController = player
    val controller = FeedController(pager!!, player)
    feedController = controller
    val coordinator = LiveRoomCoordinator(controller, player)
    roomCoordinator = coordinator
    // The coordinator is published globally; onDestroyView clears it when the owner slot was
    // claimed, and also during host teardown.
    AppContainer.liveRoomCoordinator = coordinator
    controller.enterCallback = ForwardingCallback(11, coordinator)
    controller.settleCallback = LiveBridgeActions(this, 1)
    controller.roomClosedCallback = LiveBridgeActions(this, 2)
    controller.coordinatorRef = MultiTypeHolder(3, coordinator)
    coordinator.loadingCallback = LiveHostActions(this, 2)
    coordinator.stateListener = ContainerEventHandler(this, 10)
    coordinator.errorCallback = ContainerEventHandler(this, 11)
    ContainerEventHandler(this, 1)
    coordinator.feedListener = BridgeCallback(this, 2, controller)
    coordinator.roomListener = LiveBridgeActions(this, 0)
    coordinator.onRoomClosed = LiveHostActions(this, 1)
    coordinator.visibilityCallback = RoomStateQuery(controller, 0)
    // Pager offsets are forwarded together with the current index and the pager's current height.
    controller.onPagerOffset = { offsetY, phase -> emitFeedPagerOffset(controller.currentIndex, offsetY, pager.height, phase) }
    controller.visibilityCallback = ContainerEventHandler(this, 0)
    controller.dragEventHandler = ContainerEventHandler(this, 1)
    DeferredAction(this, 9, controller)
    ScreenCapturePageCallback(controller, this, 0)
    controller.errorCallback = ContainerEventHandler(this, 2)
    controller.loadingCallback = ContainerEventHandler(this, 3)
    controller.containerResync = ContainerEventHandler(this, 4)
    pager.setCenterStreamReady(RoomStateQuery(controller, 1))
    pager.setNeighborVideoReady(RoomStateQuery(controller, 2))
    pager.setTicketVideoMaskState(RoomStateQuery(controller, 3))
    pager.setAppLiveAccessGuardRequired(ForwardingCallback(16, controller))
    pager.setRoomLiveAccessState(RoomStateQuery(controller, 4))
    // The RTC controller's room, first-frame and stream-state events are routed into the feed
    // controller; onDestroyView swaps them back for null adapters.
    AppContainer.controller().onRoomChanged = FeedRtcCallback(controller, 0)
    val frameRtc = AppContainer.controller()
    frameRtc.events.onFirstFrame = RtcEventAdapter(frameRtc, FeedRtcCallback(controller, 1), 1)
    val stateRtc = AppContainer.controller()
    stateRtc.events.onStreamState = RtcEventAdapter(stateRtc, FeedRtcCallback(controller, 2), 0)
    pager.setListener(DelegatingCallback(18, controller))
    pager.setScrollEnabled(controller.scrollEnabled)
    // The controller starts after all callbacks are set, so early events reach their handlers.
    controller.start()
    pager.visibility = View.VISIBLE
    AppContainer.feedVisibleHandler = ContainerEventHandler(this, 5)
    AppContainer.panelOpenHandler = ContainerEventHandler(this, 6)
    AppContainer.gestureLock = ContainerEventHandler(this, 7)
    AppContainer.hostTabHandler = ContainerEventHandler(this, 8)
    AppContainer.feedRefresh = DeferredAction(this, 9, controller)
    // The native feed surface starts hidden, then the video and layer order are set for FEED mode.
    updateNativeFeedSurface(false)
    applyVideoSurfaceOrder(false)
    applyNativePagerLayerOrder(RoomMode.FEED)
  }

  /**
   * Android 13 (TIRAMISU) and later ask for READ_MEDIA_IMAGES; earlier versions ask for
   * READ_EXTERNAL_STORAGE.
   */
  private fun mediaPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      Manifest.permission.READ_MEDIA_IMAGES
    } else {
      Manifest.permission.READ_EXTERNAL_STORAGE
    }

  /**
   * Re-inserts the surface at its recorded slot with its recorded layout params, falling back to
   * MATCH_PARENT on both axes. Nothing happens if it is already in the target parent.
   */
  fun moveSurfaceToOriginalParent(target: View, parent: ViewGroup) {
    if (target.parent === parent) return
    (target.parent as? ViewGroup)?.removeView(target)
    // The index is clamped to 0..childCount. Example: a recorded index of 3 with a parent that now
    // has 2 children inserts at 2, the end.
    parent.addView(
      target,
      originalSurfaceIndex.coerceIn(0, parent.childCount),
      originalSurfaceLayoutParams ?: ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      ),
    )
  }

  /**
   * Gesture-root flags update on every call. The host is told the level only for embedded
   * containers, only when it changed, and a full-screen secondary is always reported as PRIMARY,
   * because the dialog covers the host.
   */
  fun notifyHostPageLevel() {
    var level = currentPageLevel()
    gestureRoot?.let { root ->
      root.setSdkControlsHostTabGestures(usesHostTabSwipeCallback())
      if (level == PageLevel.SECONDARY) root.setSdkOwnsHorizontalGesture(false)
    }
    // Standalone containers have no host tabs to notify.
    if (finishHostOnClose) return
    val host = AppContainer.containerCallback ?: return
    if (usesSdkFullScreenSecondary()) level = PageLevel.PRIMARY
    if (level == lastHostPageLevel) return
    lastHostPageLevel = level
    // A host callback whose implementation lacks onPageLevelChanged raises AbstractMethodError; it
    // is logged and the level stays recorded.
    try {
      host.onPageLevelChanged(level)
    } catch (e: AbstractMethodError) {
      AppLog.warn(TAG, "Host callback does not implement onPageLevelChanged", null)
    }
  }

  /**
   * Failures inside the host callback are logged and dropped, so a lifecycle notice cannot break
   * the secondary move.
   */
  fun notifySecondaryLifecycle(transition: (LiveContainerCallback) -> Any?) {
    AppContainer.containerCallback?.let { host ->
      runCatching { transition(host) }.onFailure {
        AppLog.warn(TAG, "Host secondary lifecycle callback unavailable", null)
      }
    }
  }

  /**
   * The page reports a paint. The call is ignored unless it matches the current capture page, room
   * flag and any awaited page. The checks run in order, and the first one that applies decides
   * what happens.
   */
  fun onSecondaryPageRendered(page: String, roomVisible: Boolean) {
    if (page != screenCapturePage || roomVisible != screenCaptureRoomVisible) return
    val awaitingPage = secondaryAwaitingPage
    // While a specific page is awaited, a paint of some other page is ignored.
    if (awaitingPage != null && page != awaitingPage) return
    // During the dialog's entry, the paint is only recorded in secondaryEntryPainted, and the
    // entry transition decides when to reveal.
    if (secondaryAwaitingPage != null && secondaryTransitionInFlight) {
      secondaryEntryPainted = true
      return
    }
    secondaryAwaitingPage = null
    // Once the host return page paints during a pending host close, the full-screen secondary can
    // come down.
    if (hostSecondaryClosePending && page == hostSecondaryReturnPoint?.page) {
      dismissSecondaryPresentation()
      return
    }
    if (roomVisible && screenCaptureRoomVisible && roomEntryPresentation.pending == null) {
      secondaryWindowTransition?.refreshWebFrame(webView)
    }

    // A pending room entry owns the presentation, so no level-based dismiss or prepare happens
    // here.
    if (roomEntryPresentation.pending != null) return

    // A paint at PRIMARY level takes the dialog down.
    if (currentPageLevel() == PageLevel.PRIMARY) {
      dismissSecondaryPresentation()
      return
    }

    // The first paint of a secondary page without the dialog starts presenting it.
    if (usesSdkFullScreenSecondary() && !secondaryPresented) {
      prepareSecondaryPresentation(page, ContainerEventHandler(this, 12))
      return
    }

    // For a non-room page whose cover is set to hide once ready, the cover is removed only after
    // the next web frame of the current generation.
    if (!roomVisible) {
      secondaryWindowTransition?.let { transition ->
        if (
          !transition.closed &&
          !transition.animating &&
          transition.hideWhenReady &&
          transition.showOnReady
        ) {
          transition.awaitFrame(
            transition.generation,
            WebFrameReadyHandler(transition, webView, 2),
            SnapshotCoverRemover(transition, 1),
          )
        }
      }
    }
    // Any cover still attached takes a fresh frame of the web view.
    secondaryWindowTransition?.let { transition ->
      if (transition.cover.parent != null) {
        transition.refreshWebFrame(webView)
      }
    }
  }

  /**
   * Puts the layers back in FEED mode and re-emits the centered room. It then asks an index.html
   * SPA to show the feed, or loads index.html from the base URL.
   */
  fun openFeedPage() {
    applyNativePagerLayerOrder(RoomMode.FEED)
    feedController?.getCurrentRoom()?.let { room ->
      emitFeedIndexChanged(feedController?.currentIndexOrZero() ?: 0, room.id)
    }
    val url = webView.url
    // If the page is already the SPA, it switches in place without reloading.
    if (url != null && url.contains("index.html")) {
      webView.evaluateJavascript(
        "(function(){if(window.LiveSpa&&LiveSpa.showFeed){LiveSpa.showFeed();}})();",
        null,
      )
      return
    }
    // Example: with a blank h5BaseUrl and current URL a/b/room.html, the base becomes a/b/ and
    // index.html loads from there. With no current URL, nothing loads.
    var baseUrl = h5BaseUrl
    if (baseUrl.isBlank()) {
      val current = webView.url ?: return
      baseUrl = current.substringBeforeLast('/') + "/"
    }
    // The base URL is expected to end with a slash; the derived one always does.
    webView.loadUrl(baseUrl + "index.html")
  }

  /** Injects the room payload into the WebView and opens the room SPA page. */
  fun openRoomPage(room: RoomInfo, session: RoomSession) {
    // When the room needs the full-screen dialog first, the call is redone through RoomOpenAction
    // once presentation is ready.
    if (usesSdkFullScreenSecondary() && !secondaryPresented) {
      prepareSecondaryPresentation("room", RoomOpenAction(this, room, session, 4))
      return
    }
    // The payload is normalized before it is spliced into JavaScript as an object literal.
    val payloadJson = SessionJson.normalize(buildEnterPayload(room, session))
    var baseUrl = h5BaseUrl
    if (baseUrl.isBlank()) {
      val current = webView.url ?: return
      baseUrl = current.substringBeforeLast('/') + "/"
    }
    val roomUrl = baseUrl + "room.html"
    // The script clears the room cover, marks room pages as streaming, stores the payload in
    // sessionStorage and LiveNav, then shows the room through the SPA. If the SPA is missing or
    // unavailable, it navigates to room.html.
    val js = "(function(){var p=" + payloadJson +
      ";var c=document.getElementById('room-cover');if(c){c.classList.remove('show','frosted');}document.querySelectorAll('#room-pager .room-page').forEach(function(el){el.classList.add('streaming');});try{sessionStorage.setItem('__LIVE_ENTER__',JSON.stringify(p));}catch(e){}if(window.LiveNav&&LiveNav.saveEnter){LiveNav.saveEnter(p);}if(window.LiveSpa&&LiveSpa.available&&LiveSpa.available()){LiveSpa.showRoom(p);return;}location.href='" +
      roomUrl + "';})();"
    // Touches stop passing through, and layers switch to ROOM before the script runs.
    webView.setPassThroughTouches(false)
    applyNativePagerLayerOrder(RoomMode.ROOM)
    webView.evaluateJavascript(js, null)
  }

  /**
   * Closes by the first rule that applies: go back to the host return point, finish a standalone
   * Activity, or leave room mode and ask the embedded host to close. It always runs on the UI
   * thread.
   */
  fun performClose() {
    val hostActivity = activity ?: return
    hostActivity.runOnUiThread {
      // A close already heading back to the host return point blocks further closes.
      if (!isAdded || hostSecondaryClosePending) return@runOnUiThread
      if (hostOpenedSecondaryRoot && usesSdkFullScreenSecondary()) {
        hostSecondaryClosePending = true
        clearHostSecondaryEntry()
        val returnPoint = hostSecondaryReturnPoint
        val history = webView.copyBackForwardList()
        // The return URL is read only when the recorded index is inside the current history.
        val returnUrl = returnPoint?.historyIndex
          ?.takeIf { it >= 0 && it < history.size }
          ?.let { history.getItemAtIndex(it)?.url }
        // Example: return index 2, current index 5 and a matching URL give steps of -3. A current
        // index below the return index, or a mismatched URL, gives null.
        val steps = returnPoint?.let { point ->
          val currentIndex = history.currentIndex
          if (point.historyIndex >= 0 && currentIndex >= point.historyIndex && returnUrl == point.url) {
            point.historyIndex - currentIndex
          } else {
            null
          }
        }
        // Steps of 0 means the WebView is already at the return point, so only the dialog needs to
        // go.
        if (steps == 0) {
          dismissSecondaryPresentation()
          return@runOnUiThread
        }
        if (steps != null) {
          webView.goBackOrForward(steps)
          return@runOnUiThread
        }
        // With no usable history step, the page is replaced in place with the return URL, or with
        // #/ when no return point exists; quote makes it a valid JS string.
        val target = JSONObject.quote(returnPoint?.url ?: "#/")
        webView.evaluateJavascript("location.replace($target);", null)
        return@runOnUiThread
      }
      if (finishHostOnClose) {
        hostActivity.finish()
        return@runOnUiThread
      }
      // Embedded containers leave room mode before the host is asked to close.
      if (isInRoomMode()) {
        roomCoordinator?.exitToFeed(true, false, false)
      }
      AppContainer.containerCallback?.onRequestClose()
    }
  }

  /**
   * Runs [onReady] once a full-screen SDK dialog owns the window, or right away when no
   * full-screen presentation is needed.
   */
  fun prepareSecondaryPresentation(
    awaitingPage: String,
    onReady: (Boolean) -> Any? = SecondaryPresentationCallbacks.booleanNoop,
  ) {
    // Bumping the token cancels any pending fallback dismiss before this call decides anything.
    secondaryDismissToken++
    if (!usesSdkFullScreenSecondary()) {
      onReady(true)
      return
    }
    // The awaited page counts as room-visible when it is the room page or when already in room
    // mode; a pending room entry is passed through too.
    val level =
      PageRouter.resolvePageLevel(
        containerPage,
        awaitingPage,
        awaitingPage.equals("room", ignoreCase = true) || isInRoomMode(),
        roomEntryPresentation.pending != null,
      )
    // A PRIMARY target needs no dialog. If one is showing and settled, its content changes first
    // and then onReady runs; otherwise onReady runs at once.
    if (level == PageLevel.PRIMARY) {
      secondaryAwaitingPage = null
      val existingTransition = secondaryWindowTransition
      // Only an attached, idle cover can change its content; otherwise onReady(true) runs
      // directly.
      if (secondaryPresented && existingTransition != null && existingTransition.cover.parent != null && !existingTransition.animating) {
        existingTransition.changeContent(true, ForwardingCallback(12, onReady))
        return
      }
      onReady(true)
      return
    }
    // Outside an in-flight move and a content change, the dialog is either already up or has to be
    // created here.
    if (!secondaryTransitionInFlight) {
      val existingTransition = secondaryWindowTransition
      if (existingTransition == null || !existingTransition.contentChanging) {
        // Already presented: a new awaited page replaces the old one only when one was being
        // awaited, and onReady(true) runs.
        if (secondaryPresented) {
          if (secondaryAwaitingPage != null) {
            secondaryAwaitingPage = awaitingPage
            secondaryEntryPainted = false
          }
          onReady(true)
          return
        }
        val source = gestureRoot
        val sourceParent = source?.parent as? ViewGroup
        // The dialog can only take the gesture root when it has a parent and the fragment is
        // attached; otherwise onReady gets false.
        if (source != null && sourceParent != null && isAdded) {
          secondaryTransitionInFlight = true
          secondaryPrepareCallbacks += onReady
          secondaryEntryPainted = false
          notifySecondaryLifecycle(SecondaryPresentationCallbacks.willEnterSecondary)
          try {
            val dialog = SecondaryDialog(requireContext(), LiveHostActions(this, 7))
            val dialogRoot = FrameLayout(requireContext())
            dialogRoot.setBackgroundColor(
              requireContext().getColor(
                if (containerTheme == LiveTheme.LIGHT) R.color.live_bg_light else R.color.live_bg_dark,
              ),
            )
            dialogRoot.layoutParams = ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
            )
            dialog.setContentView(dialogRoot)
            // The room page passes no window, so it is shown at once. Other pages wait until the
            // Activity window is ready, and their name becomes the awaited page.
            val roomPage = awaitingPage.equals("room", ignoreCase = true)
            val window = if (roomPage) null else requireActivity().window
            val transition = WindowSnapshotCover(dialogRoot, window)
            secondaryAwaitingPage = if (!roomPage) awaitingPage else null
            secondaryWindowTransition = transition
            val show = SecondaryDialogPresenter(this, source, sourceParent, dialog, transition, dialogRoot, awaitingPage)
            // Creating the presenter may have already closed the transition, and then nothing is
            // shown.
            if (transition.closed) return
            if (window == null) {
              show.invoke()
              return
            }
            // The window waiter gets the current generation; its cancel action is kept in
            // pendingAction, which finishSecondaryDismiss invokes.
            val waitingGeneration = transition.generation
            transition.pendingAction =
              WindowReadyWaiter.INSTANCE.invoke(window, SnapshotCallback(transition, waitingGeneration, show)) as Function0<*>
            return
          } catch (e: Throwable) {
            AppLog.error(TAG, "secondary full-screen presentation failed", e)
            restoreSurfaceToFragment(fromSubscription = false)
            secondaryTransitionInFlight = false
            completeSecondaryPreparation(false)
            return
          }
        }
        // onReady(false) is the answer when the gesture root cannot be moved.
        onReady(false)
        return
      }
    }
    // During a move that is neither changing content nor animating, the request joins the queue
    // and becomes the awaited page.
    if (secondaryPrepareCallbacks.isNotEmpty()) {
      val pendingTransition = secondaryWindowTransition
      if ((pendingTransition == null || !pendingTransition.contentChanging) &&
        (pendingTransition == null || !pendingTransition.animating)
      ) {
        secondaryAwaitingPage = awaitingPage
        secondaryEntryPainted = false
        secondaryPrepareCallbacks += onReady
        return
      }
    }
    // When neither the in-flight nor the idle branch took the call, it is refused with
    // onReady(false).
    onReady(false)
  }

  /**
   * Forces a fresh layout of the gesture root and pager, then after that pass re-syncs room video,
   * remounts the center room and posts the RTC command.
   */
  fun recoverSurfaceAfterWindowMove() {
    val root = gestureRoot ?: return
    root.requestLayout()
    root.invalidate()
    feedPager?.requestLayout()
    feedPager?.invalidate()
    // The posted work rechecks isAdded and viewsReady, since the fragment may be torn down before
    // it runs.
    root.post {
      if (isAdded && viewsReady) {
        if (isInRoomMode()) {
          syncRoomVideoLayerForCurrentStream()
          feedController?.getCurrentRoom()?.let { center ->
            feedController?.let { controller ->
              controller.detachCenter()
              controller.postToPager(FeedTask(controller, center, 1))
            }
          }
        }
        val rtc = AppContainer.controller()
        rtc.post(RtcCommand(5, rtc))
      }
    }
  }

  /**
   * Swaps a new room into the H5 page without reloading it.
   */
  fun reinjectRoomPayload(room: RoomInfo, session: RoomSession) {
    // centerIndex and rtcRoomId fall back to -1 and empty when absent; they are only logged.
    val centerIndex = feedController?.currentIndex ?: -1
    val rtcRoomId = AppContainer.controller().joinedRoomId ?: ""
    val windowSummary = feedController?.let { controller ->
      val roomIds = controller.getRoomIds()
      PlaybackClock.formatWindow(feedController?.currentIndex ?: -1, roomIds)
    }
    PlaybackClock.logReinject(
      "native_reinject",
      centerIndex,
      room.id,
      session.roomId,
      rtcRoomId,
      0,
      windowSummary ?: "",
      "host=${room.hostName}",
    )
    // Same payload as openRoomPage. Without an SPA the script calls __onSeamlessRoomSwitch__ when
    // present, and never navigates to room.html.
    val payloadJson = SessionJson.normalize(buildEnterPayload(room, session))
    webView.evaluateJavascript(
      "(function(){var p=" + payloadJson +
        ";try{sessionStorage.setItem('__LIVE_ENTER__',JSON.stringify(p));}catch(e){}if(window.LiveNav&&LiveNav.saveEnter){LiveNav.saveEnter(p);}if(window.LiveSpa&&LiveSpa.available&&LiveSpa.available()){LiveSpa.showRoom(p);return;}if(window.__onSeamlessRoomSwitch__){window.__onSeamlessRoomSwitch__(p);}})();",
      null,
    )
  }

  /**
   * A generation counter lets only the latest entry load apply its result.
   */
  fun resolveAndLoadEntry() {
    // The application context is taken on the main thread, so the IO work does not call
    // requireContext after a detach.
    val applicationContext = requireContext().applicationContext
    // The pre-incremented value is handed to the loader; the generation check in that loader
    // decides whether a late result is kept.
    val generation = ++entryLoadGeneration
    AppContainer.scope.launch(Dispatchers.IO) {
      EntryLoader.resolveAndLoad(applicationContext, this@LiveContainerFragment, generation)
    }
  }

  /**
   * Puts the gesture root back and ends the secondary. From a subscription with a live transition
   * the return animates behind the cover; otherwise the move happens at once.
   */
  fun restoreSurfaceToFragment(fromSubscription: Boolean) {
    // Bumping the token cancels any pending fallback dismiss.
    secondaryDismissToken++
    if (!secondaryPresented && secondaryDialog == null && originalSurfaceParent == null &&
      secondaryWindowTransition == null
    ) {
      secondaryTransitionInFlight = false
      return
    }
    val root = gestureRoot
    val parent = originalSurfaceParent
    val transition = secondaryWindowTransition
    // The animated path returns without calling finishSecondaryDismiss here; it starts only when
    // the transition is neither closed nor already animating.
    if (fromSubscription && transition != null && root != null && parent != null) {
      val web = webView
      val returnSurface = app.chat.DeferredAction(this, root, parent, 5)
      val onExited = LiveHostActions(this, 8)
      val decorView = activity?.window?.decorView
      if (!transition.closed && !transition.animating) {
        transition.animating = true
        // The cover is shown at a new generation, so frame callbacks from the entry are outdated.
        val generation = transition.generation + 1
        transition.generation = generation
        transition.ensureCover()
        transition.awaitFrame(
          generation,
          ReadyCallback(transition, 2),
          DeferredShowAction(returnSurface, decorView, web, transition, generation, onExited),
        )
      }
      return
    }
    // Without an animation, the surface goes back synchronously and every secondary field resets.
    if (root != null && parent != null) {
      moveSurfaceToOriginalParent(root, parent)
    }
    finishSecondaryDismiss(fromSubscription)
  }

  /**
   * Ready means a player exists and the center room's stream is rendering; with no center room it
   * is false.
   */
  private fun roomCenterStreamReady(): Boolean {
    val center = feedController?.getCurrentRoom() ?: return false
    return playerController != null && RoomUtils.isStreamRendering(center.id)
  }

  /**
   * Turns a URL's hash route into a capture page name. Example: index.html#/shows/12?x=1 gives
   * show-detail, #/room-shows/3 gives room-show-detail, and a URL with no hash or an empty route
   * gives home.
   */
  fun screenCapturePageFromUrl(url: String?): String? {
    val trimmed = url?.trim() ?: ""
    if (trimmed.isEmpty()) return null
    // Everything after the first # is used, and the query and the leading or trailing slashes are
    // dropped.
    val hash = trimmed.substringAfter('#', "")
    val path = hash.substringBefore('?').trim('/')
    if (path.isEmpty()) return "home"
    if (path.startsWith("shows/")) return "show-detail"
    return if (path.startsWith("room-shows/")) "room-show-detail" else path
  }

  /**
   * Insets for the gesture root go through the listener, which calls applyKeyboardInsets, and a
   * pass is requested right away.
   */
  private fun setupKeyboardInsets() {
    val root = requireView().findViewById<View>(R.id.live_gesture_root)
    ViewCompat.setOnApplyWindowInsetsListener(root, LiveContainerListener(this, 1))
    root.requestApplyInsets()
  }

  /**
   * Converts system bar insets to CSS pixels for the page, shrinks the header touch strip, and
   * tracks the keyboard. Each of the three outputs is emitted only when it changes. The incoming
   * insets are returned unchanged.
   */
  fun applyKeyboardInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    val rootInsets = ViewCompat.getRootWindowInsets(view) ?: insets
    // The bar inset types come from a fixed type mask.
    val bars = rootInsets.getInsets(647)
    var density = resources.displayMetrics.density
    // Clamping density keeps the pixel-to-CSS division from dividing by zero.
    if (density < 0.01f) density = 0.01f
    val level = currentPageLevel()
    // Embedded primary pages that are not bottom-tab containers take no top inset, as the host
    // draws above them.
    val topPx =
      if (!finishHostOnClose && embedMode != TabBarStyle.BOTTOM_TABS && level != PageLevel.SECONDARY) 0 else bars.top
    updateHeaderTouchInset(topPx)
    // The bottom inset is zeroed only for embedded primary pages that use neither bottom-tab
    // navigation nor a top-tab embed.
    val bottomPx =
      if (!finishHostOnClose && navigationMode != NavigationMode.BOTTOM_TABS &&
        embedMode != TabBarStyle.TOP_TABS && level != PageLevel.SECONDARY
      ) {
        0
      } else {
        bars.bottom
      }
    // Example: at density 3, a 96 px top bar and a 144 px navigation bar become top 32 and bottom
    // 48.
    val cssInsets = mapOf(
      "top" to (topPx / density).toInt(),
      "right" to (bars.right / density).toInt(),
      "bottom" to (bottomPx / density).toInt(),
      "left" to (bars.left / density).toInt(),
    )
    if (cssInsets != systemInsetsCssPx) {
      systemInsetsCssPx = cssInsets
      emitSystemInsets()
    }
    val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    // The keyboard counts as visible when the root reports it or the IME inset is positive; a
    // change resets the pager touch block.
    val imeVisible = rootInsets.isVisible(WindowInsetsCompat.Type.ime()) || imeBottom > 0
    if (imeBlocksPager != imeVisible) {
      imeBlocksPager = imeVisible
      applyPagerGestureBlock("system_keyboard")
    }
    // Example: a 900 px IME inset at density 3 is sent as height 300, visible true. A later 0
    // sends height 0, visible false.
    val keyboardHeight = (imeBottom.coerceAtLeast(0) / density).toInt()
    if (keyboardHeight != lastKeyboardHeightPx) {
      lastKeyboardHeightPx = keyboardHeight
      bridge.emitEvent(
        "system_keyboard",
        mapOf("height" to keyboardHeight, "visible" to (keyboardHeight > 0)),
      )
    }
    return insets
  }

  /**
   * Sets up the JS bridge, the load guard overlay and file-access settings, then installs the
   * container's WebViewClient.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private fun setupWebView() {
    // Removing first keeps a single NativeBridge binding if setup runs again.
    webView.removeJavascriptInterface("NativeBridge")
    webView.addJavascriptInterface(bridge, "NativeBridge")
    webView.setBackgroundColor(Color.TRANSPARENT)

    // Throws if the layout has no gesture root; the load guard draws its overlay there.
    val overlayRoot = requireNotNull(gestureRoot)
    pageLoadGuard = PageLoadGuard(
      overlayRoot,
      containerTheme == LiveTheme.DARK,
      LiveHostActions(this, 9),
      ContainerEventHandler(this, 15),
      LiveHostActions(this, 10),
      LiveHostActions(this, 11),
      ContainerEventHandler(this, 16),
    )

    // Local file pages may read other file URLs, while universal access from file URLs stays off.
    webView.settings.allowFileAccess = true
    webView.settings.allowContentAccess = true
    @Suppress("DEPRECATION")
    webView.settings.allowFileAccessFromFileURLs = true
    @Suppress("DEPRECATION")
    webView.settings.allowUniversalAccessFromFileURLs = false
    webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

    webView.webViewClient = ContainerWebViewClient(this)
  }

  /**
   * Works out whether the container is really showing and pushes that to chat, RTC, screen capture
   * and the page.
   */
  fun syncHostVisibility() {
    if (!viewsReady) return
    // A hidden fragment still counts as visible while its surface is in the secondary dialog.
    val visible = isResumed && (!isHidden || secondaryPresented) && !isRemoving
    AppContainer.imClient().setForeground(visible)
    syncScreenCaptureProtection(visible)
    AppContainer.containerVisible = visible
    val sessionId = AppContainer.generation.get()
    val registry = AppContainer.registry
    // The chat session is looked up by the current generation; with none, no chat work is posted.
    val session = registry.chatFor(sessionId)
    session?.let {
      val executor = it.loop
      executor.post(ToggleCommand(executor, visible, 4))
    }
    run resume@{
      if (!visible) {
        // Going hidden cancels the pending job only when this generation is still the active one,
        // under the registry lock; the per-session job is cancelled as well.
        val pendingJob = synchronized(registry) {
          if (sessionId != registry.activeId) {
            null
          } else {
            registry.cancelCount += 1L
            val job = registry.pendingJob
            registry.pendingJob = null
            job
          }
        }
        pendingJob?.cancel()
        registry.takeJob(sessionId)?.cancel()
      } else {
        // Coming back rejoins any remembered room stream and reconnects chat when needed.
        registry.roomFor(sessionId)?.room?.let { stream ->
          AppContainer.rejoinRoom(stream, true)
        }
        if (registry.needsReconnect(sessionId) && session != null) {
          // Without a current session config, the rest of the resume block is skipped, including
          // the chat loop post.
          val config = AppContainer.currentSession ?: return@resume
          AppContainer.reconnectChat(sessionId, config, session, true)
        }
        session?.let {
          val executor = it.loop
          executor.post(ChatLoopTask(executor, 3))
        }
      }
    }
    // Foreground and background side effects fire once per change, not on every call.
    if (visible != hostVisible) {
      hostVisible = visible
      if (visible) {
        webView.onResume()
        val rtc = AppContainer.controller()
        rtc.post(ToggleCommand(rtc, false, 1))
        bridge.emitEvent("app_lifecycle", mapOf("state" to "foreground"))
        return
      }
      // On going hidden, a gesture in progress is dropped before the WebView pauses.
      gestureRoot?.resetGesture()
      val rtc = AppContainer.controller()
      rtc.post(ToggleCommand(rtc, true, 1))
      bridge.emitEvent("app_lifecycle", mapOf("state" to "background"))
      webView.onPause()
    }
  }

  /**
   * The gesture root intercepts vertical drags for the pager under the same rule that shows it:
   * feed surface visible, or room mode.
   */
  private fun syncPagerVerticalIntercept(mode: RoomMode) {
    val active = feedSurfaceVisible || mode == RoomMode.ROOM
    gestureRoot?.setInterceptVerticalForPager(active)
    val detail =
      "active=$active feedVisible=$feedSurfaceVisible mode=$mode panelBlock=${gestureRoot?.panelBlocksPager}"
    if (AppLog.debugEnabled) {
      AppLog.debug("FeedAccept", "TOUCH_GESTURE phase=intercept_sync $detail")
    }
  }

  /**
   * Only room mode reaches the reset; offsetY and phase are not used.
   */
  private fun syncRoomRtcDragOffset(offsetY: Float, phase: String) {
    if (roomCoordinator?.mode != RoomMode.ROOM) return
    // The RTC surface stays in place while the pager drags in room mode.
    rtcContainer.translationY = 0f
  }

  /**
   * While the center stream is not rendering, covers stay on and the poster stays above the video;
   * the pager is always made visible.
   */
  fun syncRoomVideoLayerForCurrentStream() {
    val ready = roomCenterStreamReady()
    feedController?.setKeepCovers(!ready)
    feedPager?.visibility = View.VISIBLE
    applyVideoSurfaceOrder(coverCenterPoster = !ready)
  }

  /**
   * Applies the capture policy for the current page to the secondary dialog, then to the host. A
   * LiveContainerActivity host handles it itself; any other host's window flag is changed only
   * under ownsSecureWindowFlag.
   */
  private fun syncScreenCaptureProtection(active: Boolean) {
    val host = activity ?: return
    val secure = ScreenCapturePolicy.isProtected(screenCapturePage, screenCaptureRoomVisible)
    // The dialog window follows the policy even when the container is inactive.
    secondaryDialog?.window?.let { window ->
      if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
      else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
    // Such hosts manage the flag themselves, so this fragment never owns it.
    if (host is LiveContainerActivity) {
      host.setScreenCaptureProtected(secure)
      ownsSecureWindowFlag = false
      return
    }
    val window = host.window
    if (!secure) {
      if (ownsSecureWindowFlag) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ownsSecureWindowFlag = false
      }
    } else if (active) {
      // When another party already set FLAG_SECURE, ownership is not taken, so it will not be
      // cleared from here.
      if (!ownsSecureWindowFlag && (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ownsSecureWindowFlag = true
      }
    } else if (ownsSecureWindowFlag) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      ownsSecureWindowFlag = false
    }
  }

  /** Top strip (status bar + header) whose touches do not pass through the WebView. */
  private fun updateHeaderTouchInset(topInsetPx: Int) {
    // Example: a top inset of 72 px at density 3 gives 72 + 147 = 219 px of header that keeps its
    // touches.
    val headerPx = topInsetPx + (resources.displayMetrics.density * 49f).toInt()
    if (headerPx == homeHeaderInsetPx) return
    homeHeaderInsetPx = headerPx
    webView.setPassThroughTopInsetPx(headerPx)
  }

  /**
   * Records the requested feed visibility, then shows the pager, unhides video and reorders
   * layers. Room mode keeps everything on whatever was asked.
   */
  fun updateNativeFeedSurface(visible: Boolean) {
    feedSurfaceVisible = visible
    val roomMode = isInRoomMode()
    val pagerVisible = visible || roomMode
    feedPager?.let { pager ->
      pager.visibility = if (pagerVisible) View.VISIBLE else View.GONE
      if (pagerVisible) {
        pager.requestLayout()
        pager.invalidate()
      }
    }
    when {
      // Room mode always keeps video on and the poster uncovered.
      roomMode -> {
        AppContainer.controller().setVideoHidden(false)
        applyVideoSurfaceOrder(false)
      }
      // A visible feed shows the pager, or logs when no controller exists, and keeps the poster
      // covered while feed covers are visible.
      visible -> {
        AppContainer.controller().setVideoHidden(false)
        feedController?.showPager() ?: PlaybackClock.logFeedSurface("no_controller")
        applyVideoSurfaceOrder(feedCoversVisible)
        applyGiftLayerOrder()
      }
      else -> AppContainer.controller().setVideoHidden(true)
    }
    syncPagerVerticalIntercept(if (roomMode) RoomMode.ROOM else RoomMode.FEED)
  }

  /**
   * Records the page's route and room flag, then drives the secondary state: SECONDARY bumps the
   * token and may start the dialog, and PRIMARY clears any host entry and schedules the fallback
   * dismiss.
   */
  fun updateScreenCaptureState(
    page: String = screenCapturePage,
    roomVisible: Boolean = screenCaptureRoomVisible,
  ) {
    screenCapturePage = page
    screenCaptureRoomVisible = roomVisible
    if (currentPageLevel() == PageLevel.SECONDARY) {
      secondaryDismissToken++
      if (usesSdkFullScreenSecondary() && !secondaryPresented) {
        prepareSecondaryPresentation(page)
      }
    } else {
      // Leaving the host-opened recharge page clears its entry marker.
      clearHostSecondaryEntry()
      dismissSecondaryAfterPrimaryPaint(page)
    }
    // The host level, the insets and the capture protection are recomputed from the new page.
    notifyHostPageLevel()
    gestureRoot?.requestApplyInsets()
    syncScreenCaptureProtection(isResumed && !isHidden && !isRemoving)
  }

  fun updateVideoSurfaceOrder() {
    applyVideoSurfaceOrder(coverCenterPoster = feedCoversVisible)
  }

  /**
   * True only for an embedded home container using top tabs.
   */
  fun usesHostTabSwipeCallback(): Boolean =
    !finishHostOnClose && embedMode == TabBarStyle.TOP_TABS && containerPage == ContainerPage.HOME

  /**
   * Standalone hosts keep secondary pages embedded; tab hosts present them full screen
   * unless a presentation mode was passed explicitly.
   */
  private fun usesSdkFullScreenSecondary(): Boolean {
    // Example: AUTOMATIC with finishHostOnClose true resolves to EMBEDDED, so no dialog is used.
    val resolved = when (secondaryPresentation) {
      PresentationMode.AUTOMATIC -> if (finishHostOnClose) PresentationMode.EMBEDDED else PresentationMode.FULL_SCREEN
      else -> secondaryPresentation
    }
    return resolved == PresentationMode.FULL_SCREEN
  }

  /**
   * RTC events go to this fragment's handlers; the controller keeps them until they are replaced.
   */
  private fun wireRtcEvents() {
    AppContainer.controller().firstFrameListener = ContainerEventHandler(this, 17)
    AppContainer.controller().onPlaybackReady = LiveBridgeActions(this, 5)
    AppContainer.controller().onVideoResynced = ContainerEventHandler(this, 18)
    AppContainer.controller().onStreamLost = LiveBridgeActions(this, 6)
    AppContainer.controller().onJoinFailed = ContainerEventHandler(this, 19)
  }

  /**
   * Returns whether the back press is consumed. The checks run in a fixed order: transitional
   * states swallow it, pending room entries and secondary preparation are cancelled, and
   * standalone pages are routed through the page.
   */
  fun dispatchBack(): Boolean {
    if (!viewsReady || !isAdded) return false
    // Back presses during a host close or a cover animation are swallowed.
    if (hostSecondaryClosePending) return true
    val transition = secondaryWindowTransition
    if (transition?.animating == true || transition?.contentChanging == true) return true

    roomEntryPresentation.pending?.let { pending ->
      cancelPendingRoomEntry(pending.id)
      return true
    }
    if (secondaryPrepareCallbacks.isNotEmpty()) {
      dismissSecondaryPresentation()
      return true
    }
    if (containerPage != ContainerPage.HOME) {
      dispatchStandaloneBack()
      return true
    }
    if (hostOpenedSecondaryRoot) {
      dispatchStandaloneBack(ContainerPage.RECHARGE.path)
      return true
    }

    val inRoom = isInRoomMode()
    val htmlCanGoBack = webView.canGoBack()
    // The JS result comes back later, so the return value is chosen now from native state; the
    // callback then applies history or finishing.
    val consumed = finishHostOnClose || inRoom || htmlCanGoBack || secondaryPresented
    // If the SPA does not handle back, web history is used, and a standalone host finishes when
    // nothing is left.
    webView.evaluateJavascript(
      "(function(){try{if(window.LiveSpa&&LiveSpa.handleBack){return LiveSpa.handleBack()?'1':'0';}return '0';}catch(e){return '0';}})();"
    ) { result ->
      if (result != "\"1\"" && result != "1") {
        activity?.runOnUiThread {
          if (isAdded && viewsReady) {
            if (webView.canGoBack()) {
              webView.goBack()
              return@runOnUiThread
            }
            if (finishHostOnClose) {
              activity?.finish()
            }
          }
        }
      }
    }
    return consumed
  }

  /**
   * Reads the creation arguments; each unknown or missing enum name falls back to its default
   * through runCatching.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing flag means standalone (true).
    finishHostOnClose = arguments?.getBoolean(ARG_FINISH_HOST_ON_CLOSE, true) ?: true
    // An unknown or missing theme falls back to AppContainer.defaultTheme. With neither, creation
    // fails.
    containerTheme = runCatching { LiveTheme.valueOf(arguments?.getString(ARG_THEME) ?: "") }.getOrNull()
      ?: (AppContainer.theme ?: throw IllegalStateException("LiveSDK is not initialized"))
    // Example: PAGE "RECHARGE" gives ContainerPage.RECHARGE; "bogus" or absent gives HOME.
    containerPage = arguments?.getString(ARG_PAGE)
      ?.let { page -> runCatching { ContainerPage.valueOf(page) }.getOrNull() }
      ?: ContainerPage.HOME
    navigationMode = arguments?.getString(ARG_NAVIGATION_MODE)
      ?.let { mode -> runCatching { NavigationMode.valueOf(mode) }.getOrNull() }
      ?: NavigationMode.HEADER_ENTRIES
    embedMode = arguments?.getString(ARG_EMBED_MODE)
      ?.let { mode -> runCatching { TabBarStyle.valueOf(mode) }.getOrNull() }
      ?: TabBarStyle.BOTTOM_TABS
    secondaryPresentation = arguments?.getString(ARG_SECONDARY_PRESENTATION)
      ?.let { mode -> runCatching { PresentationMode.valueOf(mode) }.getOrNull() }
      ?: PresentationMode.AUTOMATIC
    // The capture page starts as the lowercase page name, for example HOME becomes home.
    screenCapturePage = containerPage.name.lowercase(Locale.ROOT)
    // A failed claim is retried once in onViewCreated.
    ownerClaimed = AppContainer.attachContainer(this)
    if (!ownerClaimed) {
      AppLog.warn(TAG, "Container owner claim failed — another container is active", null)
    }
  }

  /**
   * Always inflates without attaching to the container.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.fragment_live_container, container, false)

  /**
   * Clears the global hooks only if the container reference still points at this instance, so a
   * newer container keeps its hooks.
   */
  override fun onDestroy() {
    if (ownerClaimed) {
      if (AppContainer.containerRef?.get() === this) {
        AppContainer.containerRef = null
        AppContainer.pageHook = null
        AppContainer.backHandler = null
        AppContainer.roomEntry = null
        AppContainer.gestureLock = null
        AppContainer.hostTabHandler = null
        AppContainer.panelBridge = null
        AppContainer.pageRenderer = null
        AppContainer.embeddedNavigator = null
      }
      ownerClaimed = false
    }
    super.onDestroy()
  }

  /**
   * Undoes onViewCreated: it invalidates async work, returns the surface, releases the feed and
   * coordinator, drops globals it owns, fails a pending pick and destroys the WebView.
   */
  override fun onDestroyView() {
    AppContainer.containerRegistry.unregister(this)
    // Bumping the generation makes any entry load still running an outdated one.
    entryLoadGeneration++
    pageLoadGuard?.let { guard ->
      guard.generation++
      guard.disposed = true
      guard.handler.removeCallbacksAndMessages(null)
      guard.container.removeView(guard.overlay)
    }
    pageLoadGuard = null
    pageLoadFailed = false
    // A pending room entry is dropped without the exit animation.
    roomEntryPresentation.pending?.let { pending ->
      roomEntryPresentation.take(pending.id)
    }
    // A synchronous return: the view is going away, so there is nothing to animate.
    restoreSurfaceToFragment(fromSubscription = false)
    syncScreenCaptureProtection(false)
    applyKeepScreenOn(false)
    roomCoordinator?.release()
    roomCoordinator = null
    // The global hooks are this container's only if it claimed the owner slot.
    if (ownerClaimed) {
      // Hooks are cleared only when this container claimed the owner slot.
      AppContainer.liveRoomCoordinator = null
      AppContainer.feedVisibleHandler = null
      AppContainer.panelOpenHandler = null
      AppContainer.gestureLock = null
      AppContainer.hostTabHandler = null
      AppContainer.feedRefresh = null
      AppContainer.roomEntry = null
      AppContainer.panelBridge = null
      AppContainer.pageBridge = null
      AppContainer.pageRenderer = null
      AppContainer.embeddedNavigator = null
    }
    // The feed controller is stopped and reset field by field, and the RTC event adapters are
    // swapped for null ones.
    feedController?.let { controller ->
      controller.active = false
      controller.cancelPendingPrefetch()
      controller.cancelPendingLoads()
      controller.loadingMore = false
      controller.roomUtils.cleanup()
      controller.feedJob?.cancel()
      controller.feedJob = null
      val frameRtc = AppContainer.controller()
      frameRtc.events.onFirstFrame = RtcEventAdapter(frameRtc, null, 1)
      val stateRtc = AppContainer.controller()
      stateRtc.events.onStreamState = RtcEventAdapter(stateRtc, null, 0)
      AppContainer.controller().onRoomChanged = null
      controller.roomCache.clear()
      controller.roomJoinPending.clear()
      controller.previewMode = false
      controller.accessMode = "paid"
      controller.accessModeSet = false
      controller.pager.setTicketVideoMaskState(null)
      controller.pager.setAppLiveAccessGuardRequired(null)
      controller.pager.setRoomLiveAccessState(null)
      controller.roomUtils.releaseAll()
      controller.currentIndex = -1
      controller.nextCursor = ""
      controller.pageIndex = 0
      controller.hasMore = true
      controller.feedMode = FeedContext.RECOMMEND
      controller.restoreBackup = null
      controller.backupIndex = -1
      controller.rooms.clear()
      controller.pager.setListener(null)
      controller.pager.visibility = View.GONE
    }
    feedController = null
    playerController = null
    AppContainer.systemCapability().mediaPicker = null
    AppContainer.systemCapability().imagePicker = null
    // A caller still waiting on a pick gets (null, null) and is then cleared.
    pendingPickCallback?.invoke(null, null)
    pendingPickCallback = null
    // Only a view that finished setup has a WebView to destroy.
    if (viewsReady) {
      val hostActivity = requireActivity()
      // Host-wide RTC, gift and chat teardown runs only when this Activity is the registered host.
      if (AppContainer.hostActivityRef?.get() === hostActivity) {
        AppContainer.liveRoomCoordinator?.release()
        AppContainer.liveRoomCoordinator = null
        val rtc = AppContainer.controller()
        rtc.post(RtcCommand(0, rtc))
        val overlay = AppContainer.gifts()
        overlay.handler.post(GiftOverlayTask(overlay, 0))
        overlay.handler.post(GiftOverlayTask(overlay, 1))
        overlay.containerRef = null
        val clearedOverlay = AppContainer.gifts()
        clearedOverlay.handler.post(GiftOverlayTask(clearedOverlay, 0))
        AppContainer.hostActivityRef = null
        AppContainer.imObserver = null
        AppContainer.pageHook = null
        AppContainer.backHandler = null
        AppContainer.roomEntry = null
        AppContainer.gestureLock = null
        AppContainer.hostTabHandler = null
        AppContainer.panelBridge = null
        AppContainer.pageRenderer = null
        AppContainer.embeddedNavigator = null
        AppContainer.registry.chatFor(AppContainer.generation.get())?.let { session ->
          session.messageListener = null
          session.connectionListener = null
          session.presenceListener = null
          session.groupEventListener = null
          session.messageObservers.reset()
        }
      }
      // Stops loading and moves to about:blank before destroy.
      webView.stopLoading()
      webView.loadUrl("about:blank")
      webView.removeAllViews()
      webView.destroy()
    }
    // Reset last, so any late calls during teardown see no views.
    viewsReady = false
    hostVisible = false
    lastHostPageLevel = null
    super.onDestroyView()
  }

  /**
   * Hidden changes are recomputed like lifecycle changes.
   */
  override fun onHiddenChanged(hidden: Boolean) {
    syncHostVisibility()
  }

  /**
   * Chat is set to background before and after the visibility sync, and capture protection drops
   * before super.
   */
  override fun onPause() {
    if (viewsReady) {
      bridge.emitEvent("chat_lifecycle", mapOf("state" to "background"))
      AppContainer.imClient().setForeground(false)
    }
    syncHostVisibility()
    if (viewsReady) {
      AppContainer.imClient().setForeground(false)
    }
    syncScreenCaptureProtection(false)
    super.onPause()
  }

  /**
   * The chat state follows the computed host visibility, not just resume.
   */
  override fun onResume() {
    super.onResume()
    syncHostVisibility()
    if (viewsReady) {
      bridge.emitEvent("chat_lifecycle", mapOf("state" to if (hostVisible) "foreground" else "background"))
    }
  }

  /**
   * Sets up the container in a fixed order. It claims the slot, binds views, attaches to the host
   * Activity, registers globals, and then wires RTC, insets, the WebView and the feed before the
   * entry load.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    view.setBackgroundColor(
      requireContext().getColor(
        if (containerTheme == LiveTheme.LIGHT) R.color.live_bg_light else R.color.live_bg_dark
      )
    )
    // A failed onCreate claim is retried once here.
    if (!ownerClaimed) {
      ownerClaimed = AppContainer.attachContainer(this)
    }
    // Without the slot, nothing is bound, and viewsReady stays false.
    if (!ownerClaimed) {
      AppLog.warn(TAG, "Skipping container setup — slot already taken", null)
      return
    }

    applyEdgeToEdge(containerTheme)

    rtcContainer = view.findViewById(R.id.share_rtc_container_view)
    webView = view.findViewById(R.id.live_web_view)
    giftContainer = view.findViewById(R.id.gift_view_container)
    gestureRoot = view.findViewById(R.id.live_gesture_root)
    bridge = LiveBridge(webView)
    val hostActivity = requireActivity()
    val rtcHost = rtcContainer
    val giftHost = giftContainer
    val attachedActivity = AppContainer.hostActivityRef?.get()
    // A second host Activity is refused, leaving viewsReady false.
    if (attachedActivity != null && attachedActivity !== hostActivity) {
      AppLog.warn("SdkRuntime", "attachContainer rejected: another host Activity is attached", null)
      AppLog.warn(TAG, "attachContainer failed", null)
      return
    }
    AppContainer.hostActivityRef = WeakReference(hostActivity)
    val rtc = AppContainer.controller()
    rtc.post(DeferredAction(rtc, 7, rtcHost))
    if (giftHost != null) {
      val overlay = AppContainer.gifts()
      overlay.containerRef = WeakReference(giftHost)
      overlay.handler.post(AttachTask(overlay, 22, giftHost))
    }

    // viewsReady turns true before registration, so guarded callbacks can run.
    viewsReady = true
    AppContainer.containerRegistry.register(this, false)
    notifyHostPageLevel()

    val imStateEmitter = LiveBridgeActions(this, 3)
    // An existing chat SDK listener is cleared before the new observer is attached.
    if (AppContainer.imState.chatSdk != null) {
      AppContainer.imClient().setListener(null)
    }
    val observer = ImObserver(AppContainer.observerSeq.incrementAndGet(), imStateEmitter)
    AppContainer.imObserver = observer
    val sessionId = AppContainer.generation.get()
    val session = AppContainer.registry.chatFor(sessionId)
    if (session != null) {
      AppContainer.attachObserver(sessionId, session, observer)
    }
    // The page gets the current IM state right away, taken from the session or the global state.
    imStateEmitter("im_state", AppContainer.imStateLabel(session?.state() ?: AppContainer.currentImState()))
    AppContainer.systemCapability().mediaPicker = LiveBridgeActions(this, 4)
    AppContainer.systemCapability().imagePicker = ContainerEventHandler(this, 14)
    AppContainer.pageHook = LiveHostActions(this, 3)
    AppContainer.backHandler = LiveHostActions(this, 4)
    AppContainer.roomEntry = ViewHostCallback(view, this, 0)
    AppContainer.panelBridge = BridgeCallback(hostActivity, 3, this)
    AppContainer.pageBridge = ScreenCapturePageCallback(hostActivity, this, 1)
    AppContainer.pageRenderer = ViewHostCallback(view, this, 1)
    AppContainer.embeddedNavigator = ContainerEventHandler(this, 13)

    wireRtcEvents()

    // WebView setup needs the gesture root and bridge, and the feed comes after it; the entry
    // loads last.
    setupKeyboardInsets()
    setupWebView()
    maybeAttachNativeFeed(view)

    resolveAndLoadEntry()
  }

  /**
   * Opens the recharge route as a full-screen secondary from the home container. It records the
   * current history point so performClose can return there.
   */
  internal fun openHostSecondaryRoute(route: String): Boolean {
    if (usesSdkFullScreenSecondary() && isAdded && viewsReady && containerPage == ContainerPage.HOME &&
      route == "recharge"
    ) {
      // A second request while one is open or closing counts as handled.
      if (hostOpenedSecondaryRoot || hostSecondaryClosePending) return true
      val history = webView.copyBackForwardList()
      val currentUrl = history.currentItem?.url
      if (currentUrl != null) {
        hostSecondaryReturnPoint = HostSecondaryReturnPoint(history.currentIndex, currentUrl, screenCapturePage)
        hostOpenedSecondaryRoot = true
        val opener = CallLifecycleHandler(this, 3, route)
        val onOpened = LiveHostActions(this, 5)
        val onFailed = LiveHostActions(this, 6)
        val rejected = Ref.BooleanRef()
        val completed = Ref.BooleanRef()
        opener.invoke(OneShotChoice(completed, onOpened, rejected, onFailed))
        // Returns true unless the opener reported a rejection.
        return !rejected.element
      }
    }
    return false
  }

  /**
   * Same as updateNativeFeedSurface, then the gift and WebView layers move to the top again.
   */
  fun setNativeFeedSurfaceVisible(visible: Boolean) {
    updateNativeFeedSurface(visible)
    applyGiftLayerOrder()
  }
}
