package app.sync

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The signed-in session: API tokens, the user, and the IM (Agora) credentials. A session from a code
 * login is a recovered account: it is also saved in [prefs], tied to the app id and host uid, and
 * LiveSDK.initialize restores it from there.
 */
class AuthStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("live_sdk_auth", Context.MODE_PRIVATE)

    @Volatile
    var accessToken: String? = null
    var refreshToken: String? = null
    var expiresAtMs = 0L
    var agoraAppId = ""
    var chatAppKey = ""
    var chatUserId = ""
    var chatToken = ""
    var chatTokenExpireAt = 0
    var chatroomId = ""
    var loginNickname = ""
    var recoveredUserId = ""
    var recoveredUserJson = ""
    var recovered = false

    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrBlank()

    /** The access token ends within 30 s (an unknown expiry, 0, never does). */
    val needsRefresh: Boolean
        get() = expiresAtMs != 0L && System.currentTimeMillis() >= expiresAtMs - 30_000L

    fun reset() {
        accessToken = null
        refreshToken = null
        expiresAtMs = 0L
        agoraAppId = ""
        chatAppKey = ""
        chatUserId = ""
        chatToken = ""
        chatTokenExpireAt = 0
        chatroomId = ""
        loginNickname = ""
        recoveredUserId = ""
        recoveredUserJson = ""
        recovered = false
    }

    /** Ends the session, the saved copy included. */
    fun clear() {
        reset()
        prefs.edit().clear().apply()
    }

    /**
     * Takes a session answer's data ({access_token, refresh_token, expires_in, user, agora}); a
     * [recovered] one is saved for [appId] and [hostUid].
     */
    fun save(data: JSONObject, recovered: Boolean, appId: String, hostUid: String) {
        val user = data.optJSONObject("user") ?: JSONObject()
        val agora = data.optJSONObject("agora") ?: JSONObject()
        accessToken = data.getString("access_token")
        refreshToken = data.optString("refresh_token")
        expiresAtMs = System.currentTimeMillis() + data.optLong("expires_in") * 1000L
        agoraAppId = agora.optString("app_id")
        chatAppKey = agora.optString("chat_app_key")
        chatUserId = agora.optString("chat_user_id")
        chatToken = agora.optString("chat_token")
        chatTokenExpireAt = agora.optInt("chat_token_expire_at")
        loginNickname = user.optString("nickname")
        recoveredUserId = user.optString("id")
        recoveredUserJson = user.toString()
        this.recovered = recovered
        if (!recovered) return
        prefs.edit()
            .putBoolean("auth.recovered_account", true)
            .putString("auth.recovered_app_id", appId)
            .putString("auth.recovered_host_uid", hostUid)
            .putString("auth.access_token", accessToken)
            .putString("auth.refresh_token", refreshToken)
            .putLong("auth.expires_at_ms", expiresAtMs)
            .putString("agora.app_id", agoraAppId)
            .putString("agora.chat_app_key", chatAppKey)
            .putString("agora.chat_user_id", chatUserId)
            .putString("agora.chat_token", chatToken)
            .putInt("agora.chat_token_expire_at", chatTokenExpireAt)
            .putString("auth.login_nickname", loginNickname)
            .putString("auth.recovered_user_id", recoveredUserId)
            .putString("auth.recovered_user_json", recoveredUserJson)
            .apply()
    }

    /** Takes fetched IM credentials; true when they are complete. */
    fun applyCredentials(expireAt: Int, userId: String, token: String, chatroomId: String): Boolean {
        if (userId.isBlank() || token.isBlank()) return false
        chatUserId = userId
        chatToken = token
        chatTokenExpireAt = expireAt
        this.chatroomId = chatroomId
        return true
    }
}
