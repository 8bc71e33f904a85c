package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.agora.chat.ChatServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.ByteString.Companion.toByteString
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Stands in for the live platform's backend, which is not available here: a small HTTP server on
 * 127.0.0.1 (a free port; [addDomain] opens more domains onto the same state) that keeps its state in
 * memory and serves the paths the SDK calls. Sign-in and wallet are plain: any app's host user or any
 * phone with a code gets an account, and balances change only through [user]; no identity is
 * checked and no money moves. Every reply is `{"code", "message", "data"}`; a missing or ended
 * access token answers HTTP 401. Routes are added with [route]; [log] lists each call with its status.
 */
class LiveBackend {
    class User(@JvmField val id: Long, @JvmField val name: String) {
        @JvmField var diamond = 0L
        @JvmField var diamondDebt = 0L
        @JvmField val backpack = HashMap<Long, Int>()
    }

    class Room(@JvmField val id: Long, @JvmField val hostUid: String) {
        /** Enter session id -> user id. */
        val sessions = HashMap<Long, Long>()
        /** The cover image's URL the feed pool gives. */
        @JvmField var cover = ""
    }

    /** A 1v1 call from [userId] to [anchorId]: ringing, active once connected, then ended. */
    class CallRecord(@JvmField val id: Long, @JvmField val userId: Long, @JvmField val anchorId: String, @JvmField val kind: String) {
        @JvmField var state = "ringing"
        @JvmField var reason = ""
        /** The caller's controls (mute, camera, speaker) as last set. */
        @JvmField val controls = HashMap<String, Boolean>()
    }

    private class Token(val userId: Long, var expiresAt: Long)
    private class Event(val id: Long, val userId: Long, val type: String, val data: String)
    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Unit)
    private class Package(val version: String, val code: Long, val zip: ByteArray)

    /** One request: [params] are the path pattern's groups. */
    inner class Call(val exchange: HttpExchange, val params: List<String>) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val json: JSONObject by lazy {
            try {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
            } catch (e: JSONException) {
                throw BadRequest("body is not a JSON object")
            }
        }

        /** The signed-in user, or null after answering 401. */
        fun user(): User? {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = synchronized(this@LiveBackend) {
                accessTokens[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { users[it.userId] }
            }
            if (user == null) fail(401, 40100, "access token missing or ended")
            return user
        }

        fun ok(data: Any?) = send(200, JSONObject().put("code", 0).put("message", "ok").put("data", data ?: JSONObject.NULL))

        fun fail(status: Int, code: Int, message: String) =
            send(status, JSONObject().put("code", code).put("message", message).put("data", JSONObject.NULL))

        fun send(status: Int, json: JSONObject) = send(status, json.toString().toByteArray(), "application/json; charset=utf-8")

        fun send(status: Int, body: ByteArray, contentType: String) {
            // Logged before the answer goes out, so a caller that has its answer finds the call listed.
            log.add("${exchange.requestMethod} ${exchange.requestURI.rawPath} $status")
            exchange.responseHeaders.add("Content-Type", contentType)
            exchange.sendResponseHeaders(status, body.size.toLong().takeIf { it > 0 } ?: -1L)
            exchange.responseBody.write(body)
        }
    }

    private class BadRequest(message: String) : Exception(message)

    @JvmField
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Seconds an access token lasts. */
    @Volatile
    @JvmField
    var accessTtlSec = 3600L

    private val servers = ArrayList<HttpServer>()
    private val executor = Executors.newCachedThreadPool { Thread(it, "LiveBackend").apply { isDaemon = true } }
    private val routes = ArrayList<Route>()
    private val users = HashMap<Long, User>()
    private val accounts = HashMap<String, Long>()
    private val accessTokens = HashMap<String?, Token>()
    private val refreshTokens = HashMap<String, Long>()
    private val events = ArrayList<Event>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val rooms = HashMap<Long, Room>()
    private val calls = HashMap<Long, CallRecord>()
    private var latestPackage: Package? = null
    private var nextId = 1000L

    @Volatile
    private var stopped = false

    /** The first domain's base URL, e.g. `http://127.0.0.1:43121`. */
    val url: String
        get() = baseUrl(servers.first())

    init {
        route("GET", "/health") { it.ok(null) }
        route("POST", "/auth/api/v1/session") { call ->
            val appId = call.json.optString("app_id")
            val hostUid = call.json.optString("host_uid")
            if (appId.isBlank() || hostUid.isBlank()) throw BadRequest("app_id and host_uid required")
            call.ok(signIn("host:$appId:$hostUid", hostUid))
        }
        route("POST", "/auth/api/v1/login/code") { call ->
            val phone = call.json.optString("phone")
            if (phone.isBlank() || call.json.optString("code").isBlank()) throw BadRequest("phone and code required")
            call.ok(signIn("phone:$phone", phone))
        }
        route("POST", "/auth/api/v1/token/refresh") { call ->
            val userId = synchronized(this) { refreshTokens.remove(call.json.optString("refresh_token")) }
            if (userId == null) call.fail(401, 40101, "refresh token unknown or revoked") else call.ok(issue(userId))
        }
        route("GET", "/wallet/api/v1/balance") { call ->
            val user = call.user() ?: return@route
            call.ok(synchronized(this) { JSONObject().put("diamond", user.diamond).put("diamond_debt", user.diamondDebt) })
        }
        route("GET", "/message/api/v1/im/credentials") { call ->
            val user = call.user() ?: return@route
            call.ok(chatCredentials(user).put("chatroom_id", "user_${user.id}"))
        }
        route("POST", "/files/upload") { call -> upload(call) }
        route("GET", "/files/([^/]+)") { call ->
            val file = synchronized(this) { uploads[call.params[0]] }
            if (file == null) call.fail(404, 404, "no such file") else call.send(200, file.second, file.first)
        }
        route("GET", "/message/api/v1/chat/events") { call -> streamEvents(call) }
        route("POST", "/room/api/v1/rooms/(\\d+)/enter") { call -> enter(call) }
        route("GET", "/room/api/v1/rooms/feed") { call -> feed(call) }
        route("POST", "/activity/api/v1/live/backpack/use") { call -> useItem(call) }
        route("GET", "/h5/api/v1/package/latest") { call ->
            val code = call.query["code"]?.toLongOrNull() ?: 0L
            val latest = synchronized(this) { latestPackage }?.takeIf { it.code > code }
            call.ok(latest?.let {
                JSONObject().put("version", it.version).put("code", it.code).put("url", "/h5/packages/${it.version}.zip")
                    .put("size", it.zip.size).put("sha256", it.zip.toByteString().sha256().hex())
            })
        }
        route("POST", "/call/api/v1/calls") { call -> startCall(call) }
        route("GET", "/call/api/v1/calls/(\\d+)") { call -> callStep(call, null) }
        route("POST", "/call/api/v1/calls/(\\d+)/(connect|control|hangup)") { call -> callStep(call, call.params[1]) }
        route("GET", "/h5/packages/([^/]+)\\.zip") { call ->
            val latest = synchronized(this) { latestPackage }?.takeIf { it.version == call.params[0] }
            if (latest == null) call.fail(404, 404, "no such package") else call.send(200, latest.zip, "application/zip")
        }
    }

    /** Answers [method] calls whose path matches [pattern] (a regex; its groups become [Call.params]). */
    fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        synchronized(routes) { routes.add(Route(method, Regex(pattern), handler)) }
    }

    fun start(): LiveBackend = apply { addDomain() }

    /** Opens one more domain onto the same state and answers its base URL. */
    fun addDomain(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        synchronized(servers) { servers.add(server) }
        return baseUrl(server)
    }

    /** Takes the domain at [baseUrl] off line, as an outage would. */
    fun closeDomain(baseUrl: String) {
        synchronized(servers) { servers.first { baseUrl(it) == baseUrl }.also { servers.remove(it) } }.stop(0)
    }

    fun stop() {
        stopped = true
        synchronized(this) { (this as Object).notifyAll() }
        synchronized(servers) { servers.forEach { it.stop(0) } }
        executor.shutdownNow()
    }

    @Synchronized
    fun user(id: Long): User = users.getValue(id)

    /** Ends every access token now, before the time it was issued for. */
    @Synchronized
    fun endAccessTokens() = accessTokens.values.forEach { it.expiresAt = 0L }

    /** Signs the user out everywhere: its access and refresh tokens stop working. */
    @Synchronized
    fun signOut(userId: Long) {
        accessTokens.values.removeIf { it.userId == userId }
        refreshTokens.values.removeIf { it == userId }
    }

    /** Another user's message to [userId]: the chat event stream delivers it as [type] with [data]. */
    @Synchronized
    fun sendChat(userId: Long, type: String, data: JSONObject) {
        events.add(Event(++nextId, userId, type, data.toString()))
        (this as Object).notifyAll()
    }

    @Synchronized
    fun openRoom(id: Long, hostUid: String): Room = Room(id, hostUid).also { rooms[id] = it }

    @Synchronized
    fun call(id: Long): CallRecord = calls.getValue(id)

    /** Publishes H5 package [code] ([version]): a zip of manifest.json and the [entry] file. */
    fun publishPackage(version: String, code: Long, entry: String, content: String) {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(JSONObject().put("version", version).put("code", code).put("entry", entry).toString().toByteArray())
            zip.putNextEntry(ZipEntry(entry))
            zip.write(content.toByteArray())
        }
        synchronized(this) { latestPackage = Package(version, code, bytes.toByteArray()) }
    }

    private fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val call = Call(exchange, emptyList())
        try {
            val matches = synchronized(routes) { routes.toList() }
                .mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }
            val match = matches.firstOrNull { it.first.method == exchange.requestMethod }
            when {
                match != null -> match.first.handler(Call(exchange, match.second.groupValues.drop(1)))
                matches.isNotEmpty() -> call.fail(405, 405, "method not allowed")
                else -> call.fail(404, 404, "no route for $path")
            }
        } catch (e: BadRequest) {
            call.fail(400, 400, e.message.orEmpty())
        } catch (e: IOException) {
            // The client went away.
        } catch (e: Exception) {
            runCatching { call.fail(500, 500, e.toString()) }
        } finally {
            exchange.close()
        }
    }

    @Synchronized
    private fun signIn(account: String, name: String): JSONObject {
        val id = accounts.getOrPut(account) { ++nextId }
        users.getOrPut(id) { User(id, name) }
        return issue(id)
    }

    @Synchronized
    private fun issue(userId: Long): JSONObject {
        val user = users.getValue(userId)
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = Token(userId, System.currentTimeMillis() + accessTtlSec * 1000L)
        refreshTokens[refresh] = userId
        val credentials = chatCredentials(user)
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", accessTtlSec)
            .put("user", JSONObject().put("id", user.id.toString()).put("nickname", user.name))
            .put("agora", JSONObject().put("app_id", AGORA_APP_ID).put("chat_app_key", CHAT_APP_KEY)
                .put("chat_user_id", credentials.getString("user_id")).put("chat_token", credentials.getString("token"))
                .put("chat_token_expire_at", credentials.getInt("expire_at")))
    }

    /** New IM credentials of the user, issued on the chat stand-in's server (ChatServer) too. */
    private fun chatCredentials(user: User) = JSONObject().put("user_id", "u${user.id}").put("token", "im-" + UUID.randomUUID())
        .put("expire_at", (System.currentTimeMillis() / 1000L + 86_400L).toInt()).put("app_key", CHAT_APP_KEY)
        .also { ChatServer.issue(it.getString("user_id"), it.getString("token"), it.getLong("expire_at")) }

    private fun upload(call: Call) {
        val user = call.user() ?: return
        val type = call.exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = runCatching { type.toMediaType().parameter("boundary") }.getOrNull() ?: throw BadRequest("multipart body required")
        var file: Triple<String, String, ByteArray>? = null
        var purpose = ""
        MultipartReader(call.exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                when (name) {
                    "file" -> file = Triple(fileName ?: "file", part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
                    "purpose" -> purpose = part.body.readUtf8()
                }
            }
        }
        val (name, contentType, bytes) = file ?: throw BadRequest("file part required")
        val id = synchronized(this) { (++nextId).toString().also { uploads[it] = contentType to bytes } }
        call.ok(JSONObject().put("id", id).put("url", "/files/$id").put("name", name).put("size", bytes.size)
            .put("content_type", contentType).put("purpose", purpose).put("owner_id", user.id))
    }

    private fun streamEvents(call: Call) {
        val user = call.user() ?: return
        var after = call.query["after_message"]?.toLongOrNull() ?: 0L
        call.exchange.responseHeaders.add("Content-Type", "text/event-stream")
        call.exchange.sendResponseHeaders(200, 0L)
        log.add("GET /message/api/v1/chat/events 200")
        val out = call.exchange.responseBody
        while (!stopped) {
            val pending = synchronized(this) {
                if (events.none { it.userId == user.id && it.id > after }) (this as Object).wait(15_000L)
                events.filter { it.userId == user.id && it.id > after }
            }
            val text = if (pending.isEmpty()) ": keep-alive\n\n" else pending.joinToString("") { "id: ${it.id}\nevent: ${it.type}\ndata: ${it.data}\n\n" }
            out.write(text.toByteArray())
            out.flush()
            pending.lastOrNull()?.let { after = it.id }
        }
    }

    private fun enter(call: Call) {
        val user = call.user() ?: return
        val data = synchronized(this) {
            val room = rooms[call.params[0].toLong()] ?: return@synchronized null
            val sessionId = ++nextId
            room.sessions[sessionId] = user.id
            val im = chatCredentials(user)
            JSONObject().put("room_id", room.id).put("session_id", sessionId).put("rtc_channel", "room_${room.id}")
                .put("rtc_token", "rtc-" + UUID.randomUUID()).put("rtc_token_uid", user.id).put("rtc_host_uid", room.hostUid.toIntOrNull() ?: 0)
                .put("im_group_id", "room_${room.id}").put("im_app_key", CHAT_APP_KEY).put("im_user_id", im.getString("user_id"))
                .put("im_token", im.getString("token")).put("im", JSONObject().put("expire_at", im.getInt("expire_at")))
                .put("token_expire_at", im.getInt("expire_at")).put("online_count", room.sessions.values.toSet().size)
                .put("playback_session_id", sessionId)
        }
        if (data == null) call.fail(404, 6001, "room is not live") else call.ok(data)
    }

    /**
     * A page of the feed pool (the same open rooms whatever the context): up to [FEED_PAGE] rooms by
     * id after the cursor (the last id of the page before), the excluded ids left out; each with
     * its preview channel and a token for the caller.
     */
    private fun feed(call: Call) {
        val user = call.user() ?: return
        val after = call.query["cursor"]?.toLongOrNull() ?: 0L
        val exclude = call.query["exclude"].orEmpty().split(',').toSet()
        val open = synchronized(this) { rooms.values.filter { it.id > after && it.id.toString() !in exclude }.sortedBy { it.id } }
        val page = open.take(FEED_PAGE)
        call.ok(JSONObject().put("cursor", page.lastOrNull()?.id?.toString().orEmpty()).put("has_more", open.size > page.size)
            .put("rooms", JSONArray(page.map { room ->
                JSONObject().put("id", room.id.toString()).put("cover", room.cover).put("hostUserId", room.hostUid)
                    .put("isLive", true).put("rtcChannel", "room_${room.id}").put("rtcToken", "rtc-" + UUID.randomUUID())
                    .put("rtcTokenUid", user.id)
            })))
    }

    /** Starts a call to an anchor (a user id): its RTC channel, a token for the caller and the anchor's uid. */
    private fun startCall(call: Call) {
        val user = call.user() ?: return
        val anchorId = call.json.optString("anchor_id")
        val kind = call.json.optString("kind")
        if (!anchorId.matches(Regex("\\d+")) || kind !in setOf("voice", "video")) throw BadRequest("anchor_id and kind (voice or video) required")
        val record = synchronized(this) { CallRecord(++nextId, user.id, anchorId, kind).also { calls[it.id] = it } }
        call.ok(callJson(record).put("rtc_channel", "call_${record.id}").put("rtc_token", "rtc-" + UUID.randomUUID())
            .put("rtc_uid", user.id).put("peer_uid", anchorId.toLong()))
    }

    /** Reads the caller's call, or takes a step: connect, control {control, value}, hangup {reason}. */
    private fun callStep(call: Call, step: String?) {
        val user = call.user() ?: return
        val record = synchronized(this) { calls[call.params[0].toLong()]?.takeIf { it.userId == user.id } }
        if (record == null) return call.fail(404, 7001, "no such call")
        val body = call.json
        val data = synchronized(this) {
            when {
                step == null || step == "hangup" && record.state == "ended" -> {}
                record.state == "ended" -> return@synchronized null
                step == "connect" -> record.state = "active"
                step == "control" -> record.controls[body.optString("control")] = body.optBoolean("value")
                else -> {
                    record.state = "ended"
                    record.reason = body.optString("reason")
                }
            }
            callJson(record)
        }
        if (data == null) call.fail(409, 7002, "call has ended") else call.ok(data)
    }

    private fun callJson(record: CallRecord) = JSONObject().put("call_id", record.id.toString()).put("state", record.state)
        .put("anchor_id", record.anchorId).put("kind", record.kind).put("reason", record.reason)
        .put("controls", JSONObject(record.controls as Map<*, *>))

    private fun useItem(call: Call) {
        val user = call.user() ?: return
        val itemId = call.json.optLong("item_id")
        val sessionId = call.json.optLong("session_id")
        val count = call.json.optInt("count", 1).coerceAtLeast(1)
        val remaining = synchronized(this) {
            when {
                rooms.values.none { it.sessions[sessionId] == user.id } -> -1
                (user.backpack[itemId] ?: 0) < count -> -2
                else -> (user.backpack.getValue(itemId) - count).also { user.backpack[itemId] = it }
            }
        }
        when (remaining) {
            -1 -> call.fail(400, 6003, "not in that room session")
            -2 -> call.fail(400, 6004, "not enough of that item")
            else -> call.ok(JSONObject().put("item_id", itemId).put("remaining", remaining))
        }
    }

    private companion object {
        const val AGORA_APP_ID = "local-agora-app"
        const val CHAT_APP_KEY = "local#live"
        const val FEED_PAGE = 10
    }
}
