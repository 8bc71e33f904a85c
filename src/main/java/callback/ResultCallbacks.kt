package callback

import com.zb.live.web.LiveBridge

/**
 * The reply of one bridge call: reaches window.LiveBridge.onNativeResponse with the call's
 * callbackId. Kind 0 answers for the host's action handler, kind 1 for BridgeDispatcher.
 */
fun ResultCallback(callbackId: String, bridge: LiveBridge, kind: Int): ResultCallback =
    ResultCallback { code, message, data -> bridge.respond(callbackId, code, message, data) }
