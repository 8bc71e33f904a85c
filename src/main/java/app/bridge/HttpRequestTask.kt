/*
 * Runs one proxied HTTP request for the bridge. It checks that a token exists, validates the path,
 * patches the body for one endpoint, sends through the account client and reports the outcome
 * through the callback. The finally block always removes this handle from
 * dispatcher.pendingRequests when requestId is non-blank.
 */
package app.bridge

import callback.ResultCallback

import api.ApiException
import api.RequestHandle
import app.camera.JsonLongs
import transfer.VersionInfo
import org.json.JSONObject

suspend fun httpRequestTask(
    dispatcher: BridgeDispatcher,
    callback: ResultCallback,
    params: JSONObject,
    versionInfo: VersionInfo,
    handle: RequestHandle,
    requestId: String,
) {
    try {
        if (AppContainer.accountClient().fetchToken(null).isNullOrBlank()) {
            callback.complete(1002, AppContainer.accountClient().loginError ?: "当前账号登录状态不可用", null)
            return
        }
        val method = params.optString("method", "GET")
        val path = params.optString("path")
        if (path.isBlank()) {
            callback.complete(400, "path required", null)
            return
        }
        val body = params.optJSONObject("body")
        if (
            "POST".equals(method, ignoreCase = true) &&
            path == "/activity/api/v1/live/backpack/use" &&
            body != null
        ) {
            // For the backpack-use POST, item_id and session_id are read through JsonLongs and
            // written back into the same body, so the changed body is what gets sent.
            val itemId = JsonLongs.readLong("item_id", body)
            val sessionId = JsonLongs.readLong("session_id", body)
            body.put("item_id", itemId)
            body.put("session_id", sessionId)
        }
        val response = AppContainer.accountClient().request(
            method = method,
            path = path,
            query = params.optJSONObject("query"),
            body = body,
            versionInfo = versionInfo,
            activeCall = handle,
        )
        // The response carries its status under _httpStatus, which defaults to 200. The status is
        // moved into a wrapper holding httpStatus and body.
        val status = response.optInt("_httpStatus", 200)
        response.remove("_httpStatus")
        callback.complete(0, "success", JSONObject().put("httpStatus", status).put("body", response))
    } catch (t: Throwable) {
        // An ApiException supplies its own code; any other throwable is reported as 500.
        val status = (t as? ApiException)?.code ?: 500
        callback.complete(status, t.message ?: "http failed", null)
    } finally {
        if (!requestId.isBlank()) {
            dispatcher.pendingRequests.remove(requestId, handle)
        }
    }
}
