/*
 * The chat half of the stand-in backend (see StubBackend): per-user rooms with the seed's
 * characters, idempotent sends that spend the character's message quota, reports, touchpoint hits,
 * the drama cast, and the quota grant and purchase calls.
 *
 * The characters' model can't be had, so a character answers as a plain stand-in: typing, then
 * streaming parts, then a final message, each computed from the user's own words.
 *
 * Ads and billing are not rebuilt either: [billing] is a stand-in that answers unpaid, so reward
 * grants and coin purchases are refused with the codes the SDK maps. Only a test may swap in one
 * that pays.
 *
 * Message content matches the SDK's DefaultChatClient: text {"body"}, hooks and notices {"body"}.
 */
package com.meldelor.stubs

import com.meldelor.stubs.StubBackend.HttpError
import com.meldelor.stubs.StubBackend.User
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubIm internal constructor(private val backend: StubBackend) {

    /** Whether a reward or a coin purchase was paid for. */
    interface Billing {
        fun rewardVerified(user: User, grantToken: String, source: String): Boolean
        /** The messages a pack buys once its coins are charged, or null when the wallet refuses. */
        fun chargeCoins(user: User, packId: String): Pair<Int, Int>?
    }

    /** The stand-in for the ad network and the coin wallet: nothing is ever paid. */
    object Unpaid : Billing {
        override fun rewardVerified(user: User, grantToken: String, source: String) = false
        override fun chargeCoins(user: User, packId: String): Pair<Int, Int>? = null
    }

    @Volatile var billing: Billing = Unpaid

    class Room(val roomId: String, val characterId: String?, val kind: String, val displayName: String) {
        val txns = mutableMapOf<String, JSONObject>()
        var readUpTo = 0L
        val readOnly: Boolean get() = kind != "character"
    }

    private val replies = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-replies").apply { isDaemon = true } }

    internal fun routes() = with(backend) {
        route("POST", "/v1/im/rooms") { call -> openRoom(call.user(), call.body) }
        route("PUT", "/v1/im/rooms/([^/]+)/send/m\\.room\\.message/([^/]+)") { call ->
            send(call.user(), call.path(1), call.path(2), call.body.optString("body"))
        }
        route("PUT", "/v1/im/rooms/([^/]+)/read") { call ->
            val room = room(call.user(), call.path(1))
            synchronized(call.user()) { room.readUpTo = maxOf(room.readUpTo, call.body.optLong("fullyReadOrder")) }
            JSONObject()
        }
        route("GET", "/v1/im/joined_rooms") { call -> joinedRooms(call.user()) }
        route("POST", "/v1/im/rooms/([^/]+)/reports") { call -> report(call.user(), call.path(1), call.body) }
        route("POST", "/v1/agent/player-events") { call -> playerEvent(call.user(), call.body) }
        route("GET", "/v1/dramas/([^/]+)/characters") { call ->
            val drama = dramas.firstOrNull { it.getString("id") == call.path(1) } ?: throw HttpError(404, StubBackend.NOT_FOUND, "no drama ${call.path(1)}")
            JSONObject().put("items", JSONArray().also { a -> drama.getJSONArray("characters").let { c -> (0 until c.length()).forEach { a.put(JSONObject().put("id", c.getString(it))) } } })
        }
        route("POST", "/v1/commerce/chat-quota/grant") { call -> grant(call.user(), call.body) }
        route("POST", "/v1/commerce/chat-quota/purchase") { call -> purchase(call.user(), call.body) }
    }

    private fun configInt(key: String): Int = backend.config.getJSONObject("values").getInt(key)

    /** The user's room with a character, created with the character's chips and menu on first open. */
    private fun openRoom(user: User, body: JSONObject): JSONObject {
        val characterId = body.optString("characterId")
        val character = backend.character(characterId)
        val chat = character.optJSONObject("chat") ?: JSONObject()
        val (room, created) = synchronized(user) {
            user.rooms.values.firstOrNull { it.characterId == characterId }?.let { it to false }
                ?: Room("!room-$characterId-${user.userId}", characterId, "character", character.getString("name"))
                    .also { user.rooms[it.roomId] = it; user.quotas.putIfAbsent(characterId, configInt("chat_free_quota_per_character")) } to true
        }
        val meta = JSONObject()
            .put("kind", room.kind)
            .put("displayName", room.displayName)
            .put("suggestedChips", chat.optJSONArray("suggestedChips") ?: JSONArray())
            .put("quickMenu", chat.optJSONArray("quickMenu") ?: JSONArray())
        chat.optString("suggestedChipsTitle").takeIf { it.isNotEmpty() }?.let { meta.put("suggestedChipsTitle", it) }
        if (created) backend.appendRoomMeta(user, room.roomId, meta)
        val out = JSONObject(meta.toString())
            .put("roomId", room.roomId)
            .put("created", created)
            .put("characterId", characterId)
            .put("quotaRemaining", synchronized(user) { user.quotas.getValue(characterId) })
            .put("quotaUnlimited", false)
            .put("repliable", true)
        return out
    }

    private fun room(user: User, roomId: String): Room =
        synchronized(user) { user.rooms[roomId] } ?: throw HttpError(404, StubBackend.NOT_FOUND, "no room $roomId")

    private fun send(user: User, roomId: String, txnId: String, body: String): JSONObject {
        val room = room(user, roomId)
        if (room.readOnly) throw HttpError(403, 40301, "room is read-only")
        if (body.isBlank()) throw HttpError(400, 40000, "body missing")
        val characterId = room.characterId!!
        synchronized(user) {
            room.txns[txnId]?.let { return it }
            val left = user.quotas.getValue(characterId)
            if (left <= 0) throw HttpError(402, 40201, "no messages left with $characterId")
            user.quotas[characterId] = left - 1
        }
        val event = backend.appendEvent(user, roomId, MESSAGE, user.userId, JSONObject().put("body", body), txnId)
        val answer = JSONObject()
            .put("eventId", event.getString("eventId"))
            .put("streamOrder", event.getLong("streamOrder"))
            .put("txnId", txnId)
            .put("accepted", true)
        synchronized(user) { room.txns[txnId] = answer }
        reply(user, room, characterId, body)
        return answer
    }

    /** The character's answer to [said]: typing, two growing streaming parts, then the message. */
    private fun reply(user: User, room: Room, characterId: String, said: String) {
        val name = backend.character(characterId).getString("name")
        val words = said.trim().split(Regex("\\s+"))
        val text = "$name heard ${words.size} word${if (words.size == 1) "" else "s"}: \"${said.trim()}\". Tell me more about \"${words.last()}\"."
        val turnId = "turn-" + UUID.randomUUID()
        val steps = listOf(
            TYPING to JSONObject().put("state", "start"),
            STREAMING to JSONObject().put("turnId", turnId).put("text", text.take(text.length / 3)).put("done", false),
            STREAMING to JSONObject().put("turnId", turnId).put("text", text.take(2 * text.length / 3)).put("done", false),
            MESSAGE to JSONObject().put("body", text),
        )
        steps.forEachIndexed { i, (type, content) ->
            replies.schedule({ backend.appendEvent(user, room.roomId, type, characterId, content) }, backend.replyStepMs * (i + 1), java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    /** The user's rooms, with the notifications room made on first ask. */
    private fun joinedRooms(user: User): JSONObject {
        val notices = synchronized(user) {
            user.rooms.values.firstOrNull { it.kind == "system" }
                ?: Room("!notices-${user.userId}", null, "system", "Notifications").also { user.rooms[it.roomId] = it }
        }
        if (synchronized(user) { user.events.none { it.optString("roomId") == notices.roomId } }) {
            backend.appendRoomMeta(user, notices.roomId, JSONObject().put("kind", "system").put("displayName", notices.displayName).put("hiddenFromRoomList", true))
            backend.appendEvent(user, notices.roomId, NOTICE, "system", JSONObject().put("body", "Welcome, ${user.userId}. Your chats with the characters live here."))
        }
        val rooms = JSONArray()
        val unread = synchronized(user) {
            user.rooms.values.forEach { r ->
                val row = JSONObject().put("roomId", r.roomId).put("kind", r.kind).put("displayName", r.displayName).put("repliable", !r.readOnly)
                r.characterId?.let { row.put("avatarUrl", backend.character(it).optString("avatarUrl")) }
                if (r.readOnly) row.put("notRepliableReason", "system").put("notRepliableHint", "This room only posts notices.")
                rooms.put(row)
            }
            user.events.count { it.optString("roomId") == notices.roomId && it.optString("type") == NOTICE && it.getLong("streamOrder") > notices.readUpTo }
        }
        return JSONObject().put("rooms", rooms)
            .put("notifications", JSONObject().put("roomId", notices.roomId).put("unreadCount", unread).put("hasUnread", unread > 0))
    }

    private fun report(user: User, roomId: String, body: JSONObject): JSONObject {
        room(user, roomId)
        val reason = body.optString("reason")
        if (reason !in REASONS) throw HttpError(400, 40000, "unknown reason $reason")
        if (body.optString("detail").length > 500) throw HttpError(400, 40000, "detail too long")
        val key = roomId + "/" + body.optString("eventId")
        if (!synchronized(user) { user.reports.add(key) }) throw HttpError(409, 40901, "already reported")
        return JSONObject().put("reportId", "report-" + UUID.randomUUID())
    }

    /** A touchpoint shown as inbox-only leaves its hook in the character's room. */
    private fun playerEvent(user: User, body: JSONObject): JSONObject {
        if (body.optString("type") != "touch_hit" || body.optString("touchpointId").isEmpty()) throw HttpError(400, 40000, "bad player event")
        val characterId = body.optString("characterId")
        if (body.optString("displayMode") == "inbox_only") {
            val room = synchronized(user) { user.rooms.values.firstOrNull { it.characterId == characterId } }
            if (room != null) {
                backend.appendEvent(user, room.roomId, HOOK, characterId, JSONObject().put("body", body.optString("hook")).put("touchpointId", body.optString("touchpointId")))
            }
        }
        return JSONObject()
    }

    private fun grant(user: User, body: JSONObject): JSONObject {
        val characterId = body.optString("characterId")
        val source = body.optString("source", "ad")
        val token = body.optString("grantToken")
        backend.character(characterId)
        val amount = body.optInt("amount").takeIf { it > 0 } ?: throw HttpError(400, 40000, "amount must be positive")
        synchronized(user) {
            if (user.adGrantsLeft < 0) user.adGrantsLeft = configInt("ai_ad_reward_daily_cap")
            if (source == "ad" && user.adGrantsLeft == 0) throw HttpError(429, 40202, "daily reward cap reached")
        }
        if (!billing.rewardVerified(user, token, source)) {
            throw HttpError(403, if (source == "iaa") 40313 else 40312, "reward not verified for $source")
        }
        val remaining = synchronized(user) {
            if (user.grantTokens.add(token)) {
                user.quotas[characterId] = (user.quotas[characterId] ?: 0) + amount
                if (source == "ad") user.adGrantsLeft -= 1
            }
            user.quotas.getValue(characterId)
        }
        return JSONObject().put("characterId", characterId).put("remaining", remaining).put("source", source)
    }

    private fun purchase(user: User, body: JSONObject): JSONObject {
        val characterId = body.optString("characterId")
        val token = body.optString("purchaseToken").takeIf { it.isNotBlank() } ?: throw HttpError(400, 40000, "purchaseToken missing")
        backend.character(characterId)
        synchronized(user) { user.purchases[token] }?.let { return it }
        val (coins, messages) = billing.chargeCoins(user, body.optString("packId"))
            ?: throw HttpError(403, 40320, "the coin wallet refused the purchase")
        return synchronized(user) {
            user.quotas[characterId] = (user.quotas[characterId] ?: 0) + messages
            JSONObject()
                .put("coinsSpent", coins)
                .put("messagesGranted", messages)
                .put("quotaRemaining", user.quotas.getValue(characterId))
                .put("quotaUnlimited", false)
                .put("transactionId", "tx-" + UUID.randomUUID())
                .put("purchaseToken", token)
                .also { user.purchases[token] = it }
        }
    }

    /** What sync reports about the user's account: quota per character and ad grants left today. */
    internal fun accountData(user: User): JSONObject = synchronized(user) {
        val quotas = JSONObject()
        user.quotas.forEach { (id, left) -> quotas.put(id, JSONObject().put("remaining", left).put("unlimited", false)) }
        JSONObject().put("quotasByCharacter", quotas)
            .put("adGrantsRemainingToday", if (user.adGrantsLeft < 0) configInt("ai_ad_reward_daily_cap") else user.adGrantsLeft)
    }

    private companion object {
        const val MESSAGE = "m.room.message"
        const val TYPING = "app.agent.typing"
        const val STREAMING = "app.agent.streaming"
        const val NOTICE = "app.system.notice"
        const val HOOK = "app.agent.hook"
        val REASONS = setOf("sexual", "violence", "hate", "minor", "scam", "other")
    }
}
