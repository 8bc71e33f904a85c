/*
 * Hosts a full-screen one-to-one voice or video call whose controls are an H5 page in a WebView,
 * with the remote and local video drawn on two TextureViews beneath it. onCreate admits at most
 * one live instance, checks login and the intent extras, then builds the view stack, adopts a
 * handed-over CallSession or creates one, and wires the JS bridge. It then either reattaches the
 * session or asks for permissions. The companion object holds the process-wide call state and the
 * preview layout used by the insets and layout listeners. onPause, onResume and onDestroy gate the
 * heartbeat sound and release the session and the WebView.
 */
package com.zb.live.sdk.onevone

import android.Manifest
import android.app.KeyguardManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import call.BackCallback
import call.CallMedia
import call.CallSession
import call.CallWebViewClient
import call.CallActionHandler
import call.DismissListener
import call.Heartbeat
import call.HeartbeatCallback
import call.IdValidator
import call.InsetsListener
import call.LayoutChangeListener
import call.ReturnListener
import call.PreviewOutline
import call.BackgroundTracker
import datastore.CallLifecycleHandler
import datastore.CallUiHandler
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveWebView
import android.app.AlertDialog
import androidx.core.view.ViewCompat
import org.json.JSONObject
import permissions.PermissionResult
import kotlin.jvm.internal.Ref
import app.bridge.AppContainer
import sounds.SoundHelper
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import java.lang.ref.WeakReference
import java.util.LinkedHashSet

/** 1v1 视频/语音通话全屏 Activity，H5 页面通过 NativeBridge 与原生交互。 */
class OnevoneCallActivity : ComponentActivity() {

    lateinit var session: CallSession
    lateinit var web: LiveWebView
    lateinit var bridge: LiveBridge
    lateinit var localView: TextureView
    lateinit var remoteView: TextureView
    var finishing = false
    /**
     * Keyed by side name; all four sides start at 0 until something replaces the map.
     */
    var insets: Map<String, Int> = mapOf(
        "top" to 0,
        "right" to 0,
        "bottom" to 0,
        "left" to 0,
    )

    /**
     * onDestroy clears every pending post on this handler, so work queued here never runs after
     * teardown.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Takes two callbacks bound to this activity, plus soundError so sound failures reach the H5
     * page as events.
     */
    @JvmField
    val heartbeat = Heartbeat(HeartbeatCallback(this, 0), HeartbeatCallback(this, 1), ::soundError)
    /**
     * LinkedHashSet keeps insertion order and drops duplicate request ids.
     */
    val pendingRequests = LinkedHashSet<String>()
    val soundHelper = SoundHelper(17, this)

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResult(10, this))

    val lifecycleCallbacks = BackgroundTracker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A handed-over session is read once and cleared at once, so no later instance can pick up
        // the same session.
        val handedOver = pendingSession
        pendingSession = null
        // 同一时间只允许一个通话页
        val active = activeActivity.get()
        // Another live instance wins: this one releases any session it was handed and closes,
        // leaving activeActivity unchanged.
        if (active != null && active !== this && !active.isDestroyed) {
            handedOver?.release()
            finish()
            return
        }
        callInProgress = false
        activeActivity = WeakReference(this)
        // Login failure shows a dialog instead of finishing at once; the dialog's button and
        // dismiss listeners then act on this activity.
        val login = runCatching { AppContainer.requireLogin() }
        if (login.isFailure) {
            handedOver?.release()
            val dlg = AlertDialog.Builder(this)
            dlg.setMessage("登录状态需要恢复，请返回后重新打开密聊")
            dlg.setPositiveButton("返回", ReturnListener(this, 0))
            dlg.setOnDismissListener(DismissListener(this))
            dlg.create().show()
            return
        }
        val anchorId = intent.getStringExtra("anchorId") ?: ""
        val kind = intent.getStringExtra("kind") ?: ""
        // Missing extras become empty strings and fail here. Only "voice" and "video" are accepted
        // call kinds. A handed-over session that has ended (call_cancelStart) fails here too.
        if (!IdValidator.isValid(anchorId) || kind !in setOf("voice", "video") || handedOver?.ended == true) {
            handedOver?.release()
            finish()
            return
        }
        // FLAG_SECURE keeps the call screen out of screenshots and screen recording.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge(SystemBarStyle.dark(0), SystemBarStyle.dark(0))
        val layoutRoot = FrameLayout(this)
        layoutRoot.setBackgroundColor(Color.rgb(5, 12, 25))
        setContentView(layoutRoot)
        val density = resources.displayMetrics.density
        // 顶部系统栏高度，由 insets 回调写入，供本地预览定位
        val topInset = Ref.IntRef()
        ViewCompat.setOnApplyWindowInsetsListener(layoutRoot, InsetsListener(density, layoutRoot, this, topInset))
        layoutRoot.addOnLayoutChangeListener(LayoutChangeListener(density, layoutRoot, this, topInset))
        remoteView = TextureView(this)
        localView = TextureView(this).apply {
            visibility = View.GONE
            clipToOutline = true
            outlineProvider = PreviewOutline()
        }
        layoutRoot.addView(remoteView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        layoutRoot.addView(localView)
        web = LiveWebView(this, null)
        layoutRoot.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // A new session gets its presentation JSON from the intent extra, or "{}" when the extra
        // is missing.
        val callSession = handedOver ?: CallSession(
            this,
            anchorId,
            kind,
            CallMedia.player,
            CallMedia.recorder,
            JSONObject(intent.getStringExtra("presentation") ?: "{}"),
        )
        session = callSession
        val ui = CallUiHandler(8, this)
        val lifecycle = CallLifecycleHandler(this, 5, layoutRoot)
        // Whether handed over or new, the session must be neither started nor ended before the UI
        // and lifecycle handlers are attached; otherwise onCreate throws.
        if (callSession.started || callSession.ended) {
            throw IllegalStateException("通话已开始或结束")
        }
        callSession.uiHandler = ui
        callSession.lifecycleHandler = lifecycle
        val bridge = LiveBridge(web, CallActionHandler(this))
        this.bridge = bridge
        // Clears whatever object is already registered under the interface name before adding this
        // activity's bridge.
        web.removeJavascriptInterface(LiveBridge.JS_INTERFACE_NAME)
        web.addJavascriptInterface(bridge, LiveBridge.JS_INTERFACE_NAME)
        AppContainer.containerRegistry.register(this, true)
        web.settings.setAllowFileAccessFromFileURLs(true)
        web.settings.setAllowUniversalAccessFromFileURLs(false)
        web.webViewClient = CallWebViewClient(this)
        web.loadUrl("file:///android_asset/live_h5/index.html#/1v1/call")

        onBackPressedDispatcher.addCallback(this, BackCallback(this))
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        layoutRoot.requestApplyInsets()

        // 已有会话时直接接回，否则先申请通话所需权限
        if (handedOver != null) {
            // A handed-over session skips the permission prompt, since it is reattached directly.
            session.reattach()
        } else {
            // Video needs the camera as well as the microphone; voice asks only for RECORD_AUDIO.
            val perms = if (kind == "video") {
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            } else {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            }
            permissionLauncher.launch(perms)
        }
    }

    override fun onDestroy() {
        AppContainer.containerRegistry.unregister(this)
        // Setting finished before the refreshes makes onPause and onResume leave the sound alone
        // from now on.
        val sound = heartbeat
        sound.finished = true
        val loop = sound.loop
        loop.stopped = true
        loop.refresh()
        sound.refresh()
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        mainHandler.removeCallbacksAndMessages(null)
        // The isInitialized guards are needed because onCreate can return early (a duplicate
        // instance, login failure or bad extras) before session or web is assigned.
        if (::session.isInitialized) session.release()
        if (::web.isInitialized) {
            web.run {
                stopLoading()
                loadUrl("about:blank")
                removeAllViews()
                destroy()
            }
        }
        // The reference is cleared only if it still points here, so another instance's
        // registration survives.
        if (activeActivity.get() === this) activeActivity.clear()
        super.onDestroy()
    }

    override fun onPause() {
        val sound = heartbeat
        // Once finished is set in onDestroy, pausing no longer changes the heartbeat flags.
        if (!sound.finished) {
            sound.active = false
            val loop = sound.loop
            loop.active = false
            loop.refresh()
            sound.refresh()
        }
        super.onPause()
        if (::session.isInitialized) {
            val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // Pausing while the keyguard is locked ends the call instead of leaving it running
            // behind the lock screen.
            if (keyguard.isKeyguardLocked) session.hangUp("屏幕已锁定，通话已结束")
        }
    }

    override fun onResume() {
        super.onResume()
        val sound = heartbeat
        if (sound.finished) return
        sound.active = true
        val loop = sound.loop
        loop.active = true
        loop.refresh()
        sound.refresh()
    }

    private fun soundError(error: Exception) {
        if (::session.isInitialized) {
            session.sendEvent("call_sound_failed", mapOf("message" to error.message))
        }
    }

    companion object {
        @JvmField var callInProgress = false
        @JvmField var pendingRestore = false
        var backgrounded = false
        var pendingSession: CallSession? = null
        var activeActivity: WeakReference<OnevoneCallActivity> = WeakReference(null)

        /** 按屏宽缩放本地预览小窗，并贴在右上角系统栏下方。 */
        @JvmStatic
        fun layoutLocalView(density: Float, layout: FrameLayout, activity: OnevoneCallActivity, topInset: Ref.IntRef) {
            // Skipped before localView exists or before the first layout, when the width is still
            // 0.
            if (!activity::localView.isInitialized || layout.width == 0) return
            val widthDp = layout.width / density
            // Width in dp is clamped to 320..430 and divided by 390, then multiplied by density to
            // give px. Example: 1080 px at density 3 is 360 dp, so scale = 360/390*3 ≈ 2.77,
            // giving a 332x476 px preview with a 44 px right margin and topInset + 155 px above
            // it.
            val scale = widthDp.coerceIn(320f, 430f) / 390f * density
            val lp = FrameLayout.LayoutParams((120 * scale).toInt(), (172 * scale).toInt(), Gravity.END or Gravity.TOP)
            lp.topMargin = topInset.element + (56 * scale).toInt()
            lp.rightMargin = (16 * scale).toInt()
            activity.localView.layoutParams = lp
            activity.localView.invalidateOutline()
        }
    }

}
