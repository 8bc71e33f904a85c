/*
 * Carries JSON messages between an H5 page and native code. The page calls postMessage with an
 * action, params and a callbackId. runtime_getVersion is answered here from versionInfo. Any other
 * action goes first to the optional actionHandler and then, if not handled, to BridgeDispatcher,
 * with a ResultCallback that leads back to respond. Both replies and pushed events are run as
 * JavaScript on the main thread through evaluate.
 */
package com.zb.live.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import callback.ResultCallback
import app.camera.SessionJson
import logging.AppLog
import org.json.JSONObject
import app.bridge.BridgeDispatcher
import transfer.VersionInfo

/**
 * H5 <-> 原生统一 JS Bridge。
 *
 * H5 通过 window.NativeBridge.postMessage(raw) 调用，请求携带 callbackId；
 * native 处理完后通过 webView.evaluateJavascript 回调 window.LiveBridge.onNativeResponse，
 * 并用 window.LiveBridge.onNativeEvent 向 H5 派发事件。
 */
class LiveBridge @JvmOverloads constructor(
    private val webView: WebView,
    private val actionHandler: ((String, JSONObject, ResultCallback) -> Boolean)? = null,
) {

    private val dispatcher = BridgeDispatcher()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because postMessage reads it on the WebView's JavaBridge thread while other threads
     * may replace it.
     */
    @Volatile
    internal var versionInfo: VersionInfo = VersionInfo()

    /**
     * The payload is {"event", "data"}. The leading && checks make the script do nothing when the
     * page has not defined the handler yet.
     */
    fun emitEvent(event: String, data: Map<String, Any?> = emptyMap()) {
        evaluate(
            """window.LiveBridge && window.LiveBridge.onNativeEvent && """ +
                    """window.LiveBridge.onNativeEvent(${SessionJson.quote(JSONObject().put("event", event).put("data", JSONObject(data)))});""",
        )
    }

    /**
     * A null data becomes an empty object, so the page always receives a data field.
     */
    fun respond(callbackId: String?, code: Int, message: String?, data: JSONObject?) {
        evaluate(
            """window.LiveBridge && window.LiveBridge.onNativeResponse && """ +
                    """window.LiveBridge.onNativeResponse(${
                        SessionJson.quote(
                            JSONObject()
                                .put("callbackId", callbackId)
                                .put("code", code)
                                .put("message", message)
                                .put("data", data ?: JSONObject()),
                        )
                    });""",
        )
    }

    /**
     * Called by the WebView on its background JavaBridge thread, not the main thread; replies go
     * back through evaluate.
     */
    @JavascriptInterface
    fun postMessage(raw: String) {
        try {
            val root = JSONObject(raw)
            val action = root.optString("action")
            val params = root.optJSONObject("params") ?: JSONObject()
            // A missing callbackId reads as "", and a blank id means the caller expects no
            // response.
            val callbackId = root.optString("callbackId", "")

            // runtime_getVersion 由桥自身应答；其余先交给宿主处理器，未处理的再走默认分发
            if (action != "runtime_getVersion") {
                val handler = actionHandler
                // A true return from the handler means it took the action, and the dispatcher is
                // skipped.
                if (handler != null && handler(action, params, ResultCallback(callbackId, this, 0))) {
                    return
                }
                dispatcher.dispatch(action, params, versionInfo, ResultCallback(callbackId, this, 1))
                return
            }
            if (!callbackId.isBlank()) {
                val info = versionInfo
                val data = JSONObject()
                    .put("sdkVersion", info.sdkVersion)
                    .put("h5Version", info.h5Version)
                    .put("h5VersionCode", info.h5VersionCode)
                respond(callbackId, 0, "success", data)
            }
        } catch (error: Throwable) {
            // Malformed JSON and handler errors are logged; a request whose callbackId can be read
            // gets the failure as its response.
            AppLog.error(TAG, "bridge message failed", error)
            // raw is parsed again because root is out of scope here; if raw itself was malformed
            // this yields "", and no response is sent.
            val callbackId = runCatching { JSONObject(raw).optString("callbackId", "") }.getOrDefault("")
            if (!callbackId.isBlank()) respond(callbackId, 500, error.message ?: "bridge message failed", null)
        }
    }

    /**
     * Posted to the main looper because WebView.evaluateJavascript must run on the UI thread,
     * while callers include the JavaBridge thread.
     */
    private fun evaluate(script: String) {
        mainHandler.post {
            webView.evaluateJavascript(script, null)
        }
    }

    companion object {
        const val JS_INTERFACE_NAME = "NativeBridge"
        private const val TAG = "LiveBridge"
    }
}
