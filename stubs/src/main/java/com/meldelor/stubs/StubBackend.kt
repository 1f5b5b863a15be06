/*
 * Stand-in for the maker's backend, which can't be had here: a small HTTP server on loopback with
 * in-memory state, seeded from meldelor-stub-seed.json. It does the work the SDK's calls expect
 * (session exchange, app config with ETag/304/403, push token, telemetry, the IM sync long-poll,
 * the character roster, detail, likes and favorites, episode danmaku) with the envelope
 * {code, message, data}. Tests and the example start it in-process; on its own:
 * mvn -q -pl stubs exec:exec (port 8787, or the first argument).
 */
package com.meldelor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(seed: JSONObject = defaultSeed()) {

    /** One logged-in user of one app. */
    class User(val appId: String, val userId: String) {
        val pushTokens = mutableListOf<String>()
        val liked = mutableSetOf<String>()
        val favorited = mutableSetOf<String>()
        /**
         * The user's sync stream in stream order: events, and room updates ({roomId, meta}) that
         * sync folds into the room's own fields.
         */
        val events = mutableListOf<JSONObject>()
        val rooms = linkedMapOf<String, StubIm.Room>()
        val quotas = mutableMapOf<String, Int>()
        var adGrantsLeft = -1
        val reports = mutableSetOf<String>()
        val grantTokens = mutableSetOf<String>()
        val purchases = mutableMapOf<String, JSONObject>()
    }

    private class Session(val user: User, val expiresAtMs: Long)

    class HttpError(val status: Int, val code: Int, message: String) : Exception(message)

    internal class Call(val exchange: HttpExchange, val match: MatchResult, val user: User?) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
            .filter { it.isNotEmpty() }
            .associate { part ->
                val (k, v) = (part.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        val body: JSONObject by lazy {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }
                .getOrElse { throw HttpError(400, 40000, "body is not JSON") }
        }
        fun path(i: Int): String = match.groupValues[i]
        fun user(): User = user!!
    }

    private class Route(val method: String, val pattern: Regex, val loginFree: Boolean, val handler: (Call) -> Any?)

    private val apps: Map<String, JSONObject> = seed.getJSONArray("apps").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.associateBy { it.getString("appId") }
    }
    private val tokenTtlMs = seed.optLong("tokenTtlSeconds", 3600) * 1000
    private val maxPageSize = seed.optInt("maxPageSize", 100)
    internal val config: JSONObject = seed.getJSONObject("config")
    internal val characters: Map<String, JSONObject> = objects(seed.optJSONArray("characters")).associateBy { it.getString("id") }
    internal val dramas: List<JSONObject> = objects(seed.optJSONArray("dramas"))
    internal val replyStepMs = seed.optLong("replyStepMs", 300)
    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val routes = mutableListOf<Route>()

    /** The chat side: rooms, messages and the characters' replies, reports, touchpoints, quota. */
    val im = StubIm(this)
    /** Every telemetry event accepted, in arrival order. */
    val telemetry: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Stream order shared by all users, so a cursor never goes back. */
    private var streamOrder = 0L
    private val streamLock = Object()
    private var server: HttpServer? = null

    init {
        route("POST", "/v1/auth/session", loginFree = true) { login(it.body) }
        route("GET", "/v1/config", loginFree = true) { appConfig(it) }
        route("PUT", "/v1/push/fcm-token") { call ->
            val token = call.body.optString("token")
            if (token.isBlank()) throw HttpError(400, 40000, "token missing")
            synchronized(call.user()) { call.user().pushTokens += token }
            JSONObject()
        }
        route("POST", "/v1/telemetry/events") { call -> acceptTelemetry(call.body) }
        route("GET", "/v1/im/sync") { sync(it) }
        route("GET", "/v1/characters") { roster(it) }
        route("GET", "/v1/characters/([^/]+)") { call -> characterJson(character(call.path(1)), call.user(), detail = true) }
        route("PUT", "/v1/characters/([^/]+)/like") { call ->
            react(call, "liked", "likeCount") { it.liked }
        }
        route("PUT", "/v1/characters/([^/]+)/favorite") { call ->
            react(call, "favorited", "favoriteCount") { it.favorited }
        }
        route("GET", "/v1/episodes/([^/]+)/danmaku") { call -> danmaku(call.path(1), call.query["dramaId"]) }
        im.routes()
    }

    internal fun route(method: String, pattern: String, loginFree: Boolean = false, handler: (Call) -> Any?) {
        routes += Route(method, Regex(pattern), loginFree, handler)
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. Returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        return baseUrl
    }

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun stop() {
        server?.stop(0)
        server = null
        synchronized(streamLock) { streamLock.notifyAll() }
    }

    /** The user behind an app and user id, once it has logged in. */
    fun user(appId: String, userId: String): User? = users["$appId/$userId"]

    /** Ends every session: the next product call with an old token gets 401. */
    fun expireSessions() = sessions.clear()

    /** Appends an event to the user's sync stream and wakes its long-polls. */
    fun appendEvent(user: User, roomId: String, type: String, sender: String, content: JSONObject, txnId: String? = null): JSONObject =
        append(user) { order ->
            JSONObject()
                .put("eventId", "\$ev$order")
                .put("roomId", roomId)
                .put("type", type)
                .put("sender", sender)
                .put("originServerTs", System.currentTimeMillis())
                .put("content", content)
                .also { if (txnId != null) it.put("txnId", txnId) }
        }

    /** Puts a room's changed fields (kind, displayName, chips, ...) into the user's sync stream. */
    internal fun appendRoomMeta(user: User, roomId: String, meta: JSONObject) {
        append(user) { JSONObject().put("roomId", roomId).put("meta", meta) }
    }

    private fun append(user: User, item: (Long) -> JSONObject): JSONObject = synchronized(streamLock) {
        streamOrder += 1
        val entry = item(streamOrder).put("streamOrder", streamOrder)
        synchronized(user) { user.events += entry }
        streamLock.notifyAll()
        entry
    }

    // ---------------------------------------------------------------- handlers

    private fun login(body: JSONObject): JSONObject {
        val appId = body.optString("appId")
        val userId = body.optString("userId")
        val app = apps[appId]
        if (app == null || app.optBoolean("disabled")) throw HttpError(401, APP_INVALID, "app invalid or disabled")
        if (app.optString("appSecret") != body.optString("appSecret")) throw HttpError(401, BAD_SECRET, "secret mismatch")
        if (userId.isBlank() || userId.length > 128) throw HttpError(400, BAD_USER_ID, "bad userId")
        val user = users.getOrPut("$appId/$userId") { User(appId, userId) }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(user, System.currentTimeMillis() + tokenTtlMs)
        return JSONObject()
            .put("accessToken", token)
            .put("expiresIn", tokenTtlMs / 1000)
            .put("userId", userId)
            .put("isGuest", false)
    }

    private fun appConfig(call: Call): Any? {
        val app = call.user?.let { apps[it.appId] }
        val maxAge = config.optInt("maxAgeSeconds", 60)
        call.exchange.responseHeaders.set("Cache-Control", "max-age=$maxAge")
        if (app?.optBoolean("configForbidden") == true) throw HttpError(403, 40300, "config forbidden for this app")
        val data = JSONObject()
            .put("version", config.getString("version"))
            .put("updatedAt", config.getLong("updatedAt"))
            .put("config", config.getJSONObject("values"))
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(data.toString().toByteArray())
            .joinToString("") { "%02x".format(it) } + "\""
        call.exchange.responseHeaders.set("ETag", etag)
        if (call.exchange.requestHeaders.getFirst("If-None-Match") == etag) return NOT_MODIFIED
        return data
    }

    /** Changes one config value; the version and so the ETag change with it. */
    fun setConfigValue(key: String, value: Any) = synchronized(config) {
        config.getJSONObject("values").put(key, value)
        config.put("version", config.getString("version") + "+").put("updatedAt", System.currentTimeMillis())
    }

    private fun acceptTelemetry(body: JSONObject): JSONObject {
        val events = body.optJSONArray("events") ?: throw HttpError(400, 40000, "events missing")
        var accepted = 0
        for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            for (key in listOf("eventId", "name", "tsClient", "platform")) {
                if (!e.has(key)) throw HttpError(400, 40000, "event $i lacks $key")
            }
            synchronized(telemetry) {
                if (telemetry.none { it.getString("eventId") == e.getString("eventId") }) {
                    telemetry += e
                    accepted++
                }
            }
        }
        return JSONObject().put("accepted", accepted)
    }

    internal fun character(id: String): JSONObject = characters[id] ?: throw HttpError(404, NOT_FOUND, "no character $id")

    private fun roster(call: Call): JSONObject {
        val limit = (call.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, maxPageSize)
        val offset = (call.query["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val items = JSONArray()
        characters.values.drop(offset).take(limit).forEach { items.put(characterJson(it, call.user(), detail = false)) }
        return JSONObject().put("items", items).put("total", characters.size)
    }

    /** A character as the user sees it: the seed fields, its current counts and the user's own flags. */
    private fun characterJson(seed: JSONObject, user: User, detail: Boolean): JSONObject {
        val out = JSONObject(seed.toString())
        out.remove("chat")
        if (!detail) listOf("roleBadge", "fansLabel", "headline", "subheadline", "tags").forEach(out::remove)
        synchronized(seed) {
            out.put("likeCount", seed.getInt("likeCount")).put("favoriteCount", seed.getInt("favoriteCount"))
        }
        synchronized(user) {
            out.put("isLiked", seed.getString("id") in user.liked).put("isFavorited", seed.getString("id") in user.favorited)
        }
        return out
    }

    /** Sets the user's flag to the body's value; the character's count moves only when the flag changes. */
    private fun react(call: Call, flag: String, countKey: String, flags: (User) -> MutableSet<String>): JSONObject {
        val seed = character(call.path(1))
        if (!call.body.has(flag)) throw HttpError(400, 40000, "$flag missing")
        val on = call.body.getBoolean(flag)
        val user = call.user()
        val changed = synchronized(user) { if (on) flags(user).add(seed.getString("id")) else flags(user).remove(seed.getString("id")) }
        val count = synchronized(seed) {
            if (changed) seed.put(countKey, (seed.getInt(countKey) + if (on) 1 else -1).coerceAtLeast(0))
            seed.getInt(countKey)
        }
        return JSONObject().put(flag, on).put(countKey, count)
    }

    private fun danmaku(episodeId: String, dramaId: String?): JSONObject {
        val drama = dramas.firstOrNull { d -> (dramaId == null || d.getString("id") == dramaId) && objects(d.getJSONArray("episodes")).any { it.getString("id") == episodeId } }
            ?: throw HttpError(404, NOT_FOUND, "no episode $episodeId" + (dramaId?.let { " in $it" } ?: ""))
        val episode = objects(drama.getJSONArray("episodes")).first { it.getString("id") == episodeId }
        return JSONObject().put("version", "${drama.getString("id")}/$episodeId/1").put("items", episode.getJSONArray("danmaku"))
    }

    private fun sync(call: Call): JSONObject {
        val since = call.query["since"]?.toLongOrNull() ?: throw HttpError(400, 40000, "since must be a decimal")
        val timeout = call.query["timeout"]?.toLongOrNull()?.coerceIn(0, 30_000) ?: 0
        val user = call.user()
        val page = waitForItems(user, since, System.currentTimeMillis() + timeout)
        val rooms = JSONObject()
        for (item in page) {
            val room = rooms.optJSONObject(item.getString("roomId"))
                ?: JSONObject().put("timeline", JSONObject().put("events", JSONArray())).also { rooms.put(item.getString("roomId"), it) }
            val meta = item.optJSONObject("meta")
            if (meta == null) room.getJSONObject("timeline").getJSONArray("events").put(item)
            else meta.keys().forEach { room.put(it, meta.get(it)) }
        }
        return JSONObject()
            .put("nextBatch", (page.lastOrNull()?.getLong("streamOrder") ?: since).toString())
            .put("rooms", rooms)
            .put("accountData", im.accountData(user))
            .put("serverNow", System.currentTimeMillis())
    }

    /** The user's stream items after [since], waiting until [deadline] for the first one. */
    private fun waitForItems(user: User, since: Long, deadline: Long): List<JSONObject> = synchronized(streamLock) {
        var found = synchronized(user) { user.events.filter { it.getLong("streamOrder") > since }.take(PAGE) }
        var left = deadline - System.currentTimeMillis()
        while (found.isEmpty() && left > 0 && server != null) {
            streamLock.wait(left)
            found = synchronized(user) { user.events.filter { it.getLong("streamOrder") > since }.take(PAGE) }
            left = deadline - System.currentTimeMillis()
        }
        found
    }

    // ---------------------------------------------------------------- plumbing

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val candidates = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            if (candidates.isEmpty()) throw HttpError(404, 40400, "no route for $path")
            val (route, match) = candidates.firstOrNull { it.first.method == exchange.requestMethod }
                ?: throw HttpError(405, 40500, "method not allowed")
            val session = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
                ?.takeIf { it.expiresAtMs > System.currentTimeMillis() }
            if (session == null && !route.loginFree) throw HttpError(401, 40100, "missing or expired token")
            when (val data = route.handler(Call(exchange, match, session?.user))) {
                NOT_MODIFIED -> send(exchange, 304, null)
                else -> send(exchange, 200, JSONObject().put("code", 0).put("message", "ok").put("data", data ?: JSONObject.NULL))
            }
        } catch (e: HttpError) {
            send(exchange, e.status, JSONObject().put("code", e.code).put("message", e.message))
        } catch (e: Exception) {
            send(exchange, 500, JSONObject().put("code", 50000).put("message", e.toString()))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject?) {
        exchange.use {
            if (body == null) {
                it.sendResponseHeaders(status, -1)
            } else {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                it.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                it.sendResponseHeaders(status, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    companion object {
        const val BAD_USER_ID = 40001
        const val APP_INVALID = 40101
        const val BAD_SECRET = 40102
        const val NOT_FOUND = 40401
        private const val PAGE = 100

        internal fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }
        private val NOT_MODIFIED = Any()

        fun defaultSeed(): JSONObject = JSONObject(
            StubBackend::class.java.getResourceAsStream("/meldelor-stub-seed.json")!!.readBytes().toString(Charsets.UTF_8),
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend()
            println("Meldelor stub backend on " + backend.start(args.firstOrNull()?.toInt() ?: 8787))
            Thread.currentThread().join()
        }
    }
}
