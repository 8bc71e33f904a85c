/*
 * Robolectric tests of the 1v1 call flow, which has two entry points. call_start goes through
 * BridgeDispatcher, which prepares a session in OnevoneCallActivity.pendingSession and asks for
 * the call activity. screen() builds that activity from the intent the application last started,
 * and page() posts the call page's actions through the activity WebView's NativeBridge, reading
 * the reply back from the last evaluated script. The server's view of a call is read from
 * backend.call by the session's callId. callInProgress and pendingSession are static and shared by
 * every test, so stop destroys the screens and clears both before ending the backend.
 */
package com.zb.live.sdk.onevone

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.bridge.BridgeDispatcher
import com.zb.live.sdk.LiveStart
import com.zb.live.web.LiveBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.android.controller.ActivityController
import transfer.VersionInfo

/** The 1v1 call screen: call_start through the bridge dispatcher, the call page's actions through its NativeBridge. */
@RunWith(RobolectricTestRunner::class)
class OnevoneCallTest {
    /**
     * The SDK is initialized before any test body, since call_start is dispatched through it.
     */
    private val start = LiveStart().apply { initialize() }
    private val backend = start.backend
    private val app = start.app
    /**
     * Every screen built here, so stop can destroy those still alive.
     */
    private val screens = ArrayList<ActivityController<OnevoneCallActivity>>()

    @After
    fun stop() {
        screens.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        // Left set, a later test's call_start would be refused with 409 call_in_progress, as
        // aSecondCallWhileOneRunsIsRefused shows.
        OnevoneCallActivity.callInProgress = false
        OnevoneCallActivity.pendingSession = null
        start.stop()
    }

    private fun until(what: String, condition: () -> Boolean) = start.until(what, condition)

    /**
     * The reply is flattened to "code message" and its data dropped, so a success reads "0 ok".
     */
    private fun dispatch(action: String, params: JSONObject, reply: (String) -> Unit) =
        BridgeDispatcher().dispatch(action, params, VersionInfo()) { code, message, _ -> reply("$code $message") }

    /**
     * Defaults to anchor 501 and a video call, and waits on the main looper for the dispatcher's
     * reply.
     */
    private fun callStart(anchorId: String = "501", kind: String = "video"): String {
        var reply: String? = null
        dispatch("call_start", JSONObject().put("anchorId", anchorId).put("kind", kind).put("presentation", JSONObject())) { reply = it }
        until("call_start's reply") { reply != null }
        return reply!!
    }

    /**
     * By default takes the intent of the next started activity; each call consumes it, so every
     * call_start is followed by at most one screen.
     */
    private fun screen(intent: Intent = shadowOf(app).nextStartedActivity) =
        Robolectric.buildActivity(OnevoneCallActivity::class.java, intent).setup().also { screens += it }

    /** A video call started by call_start, its permissions granted, connected. */
    private fun connectedCall(): ActivityController<OnevoneCallActivity> {
        // Granting both permissions up front lets the video call connect without a permission
        // result.
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA)
        assertEquals("0 ok", callStart())
        return screen().also { until("the call to connect") { it.get().session.isConnected() } }
    }

    /** What the last script native code evaluated hands to the page. */
    private fun lastScript(activity: OnevoneCallActivity): JSONObject {
        val script = shadowOf(activity.web).lastEvaluatedJavascript
        // Cuts from the first '{' to the last '}' inclusive: a script such as cb({"code":0})
        // yields {"code":0}.
        return JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1))
    }

    /** A call page action through the screen's NativeBridge: the reply. */
    private fun page(activity: OnevoneCallActivity, action: String, params: JSONObject = JSONObject()): JSONObject {
        val bridge = shadowOf(activity.web).getJavascriptInterface("NativeBridge") as LiveBridge
        // The fixed callbackId suffices because each action's reply is read at once; posting runs
        // on the test thread, and idling the main looper runs what the bridge posted there.
        bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", "c1").toString())
        shadowOf(Looper.getMainLooper()).idle()
        return lastScript(activity)
    }

    /**
     * The session's state carries the server's callId for this call.
     */
    private fun serverCall(activity: OnevoneCallActivity) = backend.call(activity.session.currentState().getLong("callId"))

    @Test
    fun callStartOpensTheCallScreenOnTheCallPageWithThePreparedSession() {
        assertEquals("0 ok", callStart())
        val prepared = OnevoneCallActivity.pendingSession
        val activity = screen().get()
        // The activity takes the session call_start prepared rather than creating its own.
        assertSame(prepared, activity.session)
        assertEquals("file:///android_asset/live_h5/index.html#/1v1/call", shadowOf(activity.web).lastLoadedUrl)
        // A video call asks for the microphone and the camera together.
        assertArrayEquals(arrayOf(RECORD_AUDIO, CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun callGetStateAnswersTheState() {
        val activity = connectedCall().get()
        val reply = page(activity, "call_getState")
        assertEquals(0, reply.getInt("code"))
        assertEquals("active", reply.getJSONObject("data").getString("phase"))
        assertEquals("501", reply.getJSONObject("data").getString("anchorId"))
    }

    @Test
    fun stateChangesReachThePageAsCallStateEvents() {
        val activity = connectedCall().get()
        // The last script after connecting is a call_state event carrying the whole state.
        val event = lastScript(activity)
        assertEquals("call_state", event.getString("event"))
        val state = event.getJSONObject("data").getJSONObject("state")
        assertEquals("active", state.getString("phase"))
        assertTrue(state.getBoolean("peerPresent"))
        assertEquals(View.VISIBLE, activity.localView.visibility)
        // Once connected the local preview is shown and the remote view fully opaque.
        assertEquals(1f, activity.remoteView.alpha)
        // A connected call keeps the screen on.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun callControlAppliesMuteCameraAndSpeaker() {
        val activity = connectedCall().get()
        // The reply's data holds the new control state.
        assertTrue(page(activity, "call_control", JSONObject().put("control", "mute").put("value", true)).getJSONObject("data").getBoolean("muted"))
        page(activity, "call_control", JSONObject().put("control", "speaker").put("value", true))
        page(activity, "call_control", JSONObject().put("control", "camera").put("value", false))
        val audio = app.getSystemService(AudioManager::class.java)
        assertTrue(audio.isMicrophoneMute)
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(View.GONE, activity.localView.visibility)
        // Each control also reaches the server; the wait covers that delay.
        until("the controls at the server") { serverCall(activity).controls == mapOf("mute" to true, "speaker" to true, "camera" to false) }
        // A control name it does not know is answered with code 400.
        assertEquals(400, page(activity, "call_control", JSONObject().put("control", "volume")).getInt("code"))
    }

    @Test
    fun callRefreshTakesTheServersEndAndCallCloseThenFinishes() {
        val activity = connectedCall().get()
        serverCall(activity).apply { state = "ended" }.reason = "对方已挂断"
        // Ending the call at the server is picked up by call_refresh; the session ends with the
        // server's reason as its message, but the screen stays open until call_close.
        page(activity, "call_refresh")
        until("the call to end") { activity.session.ended }
        assertEquals("对方已挂断", activity.session.currentState().getString("message"))
        assertFalse(activity.isFinishing)
        page(activity, "call_close")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callHangupAndCallCloseEndTheCallAndFinishTheScreen() {
        // Both actions end the call and finish the screen; each round starts a fresh connected
        // call and destroys its screen before the next.
        for (action in listOf("call_hangup", "call_close")) {
            val controller = connectedCall()
            val activity = controller.get()
            page(activity, action)
            assertTrue(activity.isFinishing)
            until("the hang-up at the server") { serverCall(activity).state == "ended" }
            controller.destroy()
        }
    }

    @Test
    fun anInvalidAnchorIdOrKindFinishesAtOnce() {
        // A non-numeric anchor and an unknown kind both get "0 ok" from call_start; the screen
        // checks them itself, finishing at once and ending the prepared session.
        for ((anchorId, kind) in listOf("50a" to "video", "501" to "fax")) {
            assertEquals("0 ok", callStart(anchorId, kind))
            val prepared = OnevoneCallActivity.pendingSession!!
            val controller = screen()
            assertTrue(controller.get().isFinishing)
            assertTrue(prepared.ended)
            controller.destroy()
        }
    }

    @Test
    fun aSecondCallWhileOneRunsIsRefused() {
        val activity = connectedCall().get()
        // While a call is connected, call_start is refused with 409, and a screen opened directly
        // by intent finishes without ending the running session.
        assertEquals("409 call_in_progress", callStart("502"))
        val duplicate = Intent(app, OnevoneCallActivity::class.java).putExtra("anchorId", "502").putExtra("kind", "voice")
        assertTrue(screen(duplicate).get().isFinishing)
        assertFalse(activity.session.ended)
    }

    @Test
    fun deniedPermissionsEndTheCall() {
        assertEquals("0 ok", callStart(kind = "voice"))
        val activity = screen().get()
        val request = shadowOf(activity).lastRequestedPermission
        // A voice call asks for the microphone only.
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        // Denying it ends the session without starting it, and the page is told the phase is
        // ended.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.session.ended)
        assertFalse(activity.session.started)
        assertEquals("ended", lastScript(activity).getJSONObject("data").getJSONObject("state").getString("phase"))
    }

    @Test
    fun lockingTheScreenHangsUp() {
        val controller = connectedCall()
        val activity = controller.get()
        // A pause while the keyguard is locked hangs up, finishes the screen and sends its own
        // reason to the server.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        controller.pause()
        assertTrue(activity.isFinishing)
        until("the hang-up at the server") { serverCall(activity).reason == "屏幕已锁定，通话已结束" }
    }

    @Test
    fun aRingingScreenIsSilentWhilePausedAndRingsAgainOnResume() {
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertEquals("0 ok", callStart(kind = "voice"))
        // The test holds the backend's lock, so the call stays connecting (ringing).
        synchronized(backend) {
            val controller = screen()
            start.idle()
            // The ring count is taken while connecting; a pause adds no tones and a resume adds
            // exactly one.
            val rings = ShadowToneGenerator.getPlayedTones().size
            assertTrue(rings > 0)
            controller.pause()
            start.idle()
            assertEquals(rings, ShadowToneGenerator.getPlayedTones().size)
            controller.resume()
            start.idle()
            assertEquals(rings + 1, ShadowToneGenerator.getPlayedTones().size)
        }
    }

    @Test
    fun callCancelStartCancelsAStartingCall() {
        var started: String? = null
        var cancelled: String? = null
        // The test holds the backend's lock, so the start's sign-in waits there until the cancel is answered.
        synchronized(backend) {
            // The cancel is answered while the start is still held at the backend's lock; the
            // start then fails with -1 call_cancelled, no screen is started, and a later
            // call_start works.
            dispatch("call_start", JSONObject().put("anchorId", "501").put("kind", "voice")) { started = it }
            dispatch("call_cancelStart", JSONObject()) { cancelled = it }
            until("call_cancelStart's reply") { cancelled != null }
        }
        until("call_start's reply") { started != null }
        assertEquals("0 ok", cancelled)
        assertEquals("-1 call_cancelled", started)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("0 ok", callStart())
    }

    @Test
    fun callCancelStartAfterCallStartAnsweredFinishesTheScreenAtOnce() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA)
        assertEquals("0 ok", callStart())
        var cancelled: String? = null
        // Here the cancel comes after call_start was answered, so the prepared screen finishes as
        // soon as it is built.
        dispatch("call_cancelStart", JSONObject()) { cancelled = it }
        until("call_cancelStart's reply") { cancelled != null }
        assertEquals("0 ok", cancelled)
        val cancelledScreen = screen()
        assertTrue(cancelledScreen.get().isFinishing)
        start.idle()
        // No call is ever created at the server for the cancelled start.
        assertTrue(backend.log.none { it.startsWith("POST /call/api/v1/calls") })
        cancelledScreen.destroy()
        // After the cancelled screen is destroyed, a new call starts and connects normally.
        assertEquals("0 ok", callStart())
        val next = screen().get()
        until("the next call to connect") { next.session.isConnected() }
    }
}
