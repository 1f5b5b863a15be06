/*
 * Wraps a set of JSON-over-HTTP endpoints: each public method builds a JSONObject body, sends it
 * through get, post or putForData, and reads fields from the returned `data` object. All three
 * transport helpers funnel into execute, which parses the `{code, message, data}` envelope and
 * turns specific codes or HTTP statuses into typed exceptions before any caller reads a field.
 * Response readers use opt* lookups with defaults, so missing or wrongly typed fields degrade to
 * empty, zero or null values instead of throwing. The only state is the client and the trimmed
 * base URL, both fixed at construction, so calls need no set order.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.QuickMenuItem
import com.meldelor.sdk.core.sync.SuggestedChip
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OkHttp implementation of [ImApi].
 *
 * Error mapping:
 *  - `code == 40201` or HTTP 402 → [ImQuotaExhaustedException]
 *  - any other non-success envelope/HTTP status → [ImApiException]
 *  - `code == 0` envelope → `data` payload
 */
internal class HttpImApi(
    private val client: OkHttpClient,
    baseUrl: String,
) : ImApi {

    /**
     * Trailing slashes are removed once so that every `"$base/v1/..."` path has a single
     * separator; a base ending in `/api//` becomes `/api`.
     */
    private val base = baseUrl.trimEnd('/')

    override fun createRoom(request: CreateRoomRequest): CreateRoomResponse {
        val body = JSONObject().apply {
            put("characterId", request.characterId)
            request.dramaId?.let { put("dramaId", it) }
            // The context object is sent only when the map has entries, so an empty map omits the
            // key rather than sending `{}`.
            if (request.context.isNotEmpty()) put("context", JSONObject(request.context))
        }
        // A missing roomId comes back as an empty string rather than an error, so callers must
        // check it themselves.
        val data = post("$base/v1/im/rooms", body)
        return CreateRoomResponse(
            roomId = data.optString("roomId", ""),
            created = data.optBoolean("created", false),
            displayName = data.optString("displayName", ""),
            characterId = data.optString("characterId", request.characterId),
            quotaRemaining = data.optInt("quotaRemaining", 0),
            quotaUnlimited = data.optBoolean("quotaUnlimited", false),
            kind = ChatRoomKind.fromWire(data.optString("kind")),
            repliability = repliabilityOf(data),
            // Suggested chips; absent/null → null.
            suggestedChips = data.optJSONArray("suggestedChips")?.let(::parseSuggestedChips),
            // Strip title; absent/blank → null.
            suggestedChipsTitle = data.optString("suggestedChipsTitle").trim().ifEmpty { null },
            // Quick menu; absent → null.
            quickMenu = data.optJSONArray("quickMenu")?.let(::parseQuickMenu),
        )
    }

    /** Parse the quick-menu array; skip entries missing id, display or sendText. */
    private fun parseQuickMenu(arr: JSONArray): List<QuickMenuItem> = buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, so `["x", {...}]` yields at most one item.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); val display = o.optString("display"); val sendText = o.optString("sendText")
            if (id.isEmpty() || display.isEmpty() || sendText.isEmpty()) continue
            // Reading icon with `opt(...) as? String` keeps only real strings; a numeric or
            // missing icon becomes null instead of being coerced to text.
            add(QuickMenuItem(id, display, sendText, icon = o.opt("icon") as? String))
        }
    }

    /** Parse the `[{id,text,sendText}]` array; skip malformed/partial entries. */
    private fun parseSuggestedChips(arr: JSONArray): List<SuggestedChip> =
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id"); val text = o.optString("text"); val send = o.optString("sendText")
                // An array whose entries are all partial yields an empty list, not null; null
                // means only that the array itself was absent.
                if (id.isNotEmpty() && text.isNotEmpty() && send.isNotEmpty()) {
                    add(SuggestedChip(id, text, send))
                }
            }
        }

    override fun send(roomId: String, txnId: String, body: String): SendResponse {
        // The caller's txnId is part of the path, and the returned txnId falls back to it when the
        // response omits one.
        val url = "$base/v1/im/rooms/$roomId/send/m.room.message/$txnId"
        val payload = JSONObject().put("body", body)
        // This call uses PUT rather than POST, with the body wrapped as `{"body": ...}`.
        val data = putForData(url, payload)
        return SendResponse(
            eventId = data.optString("eventId", ""),
            streamOrder = data.optLong("streamOrder", 0L),
            txnId = data.optString("txnId", txnId),
            accepted = data.optBoolean("accepted", true),
        )
    }

    override fun grantChatQuota(
        characterId: String,
        amount: Int,
        grantToken: String,
        source: QuotaGrantSource,
    ): GrantResponse {
        val body = JSONObject().apply {
            put("characterId", characterId)
            put("amount", amount)
            put("grantToken", grantToken)
            put("source", source.wire)
        }
        val data = post("$base/v1/commerce/chat-quota/grant", body)
        return GrantResponse(
            characterId = data.optString("characterId", characterId),
            remaining = data.optInt("remaining", 0),
            source = QuotaGrantSource.fromWire(data.optString("source")) ?: source,
        )
    }

    override fun purchaseChatQuota(
        characterId: String,
        packId: String,
        purchaseToken: String,
    ): PurchaseResponse {
        // purchaseToken must be supplied by the caller; guard before I/O.
        val token = purchaseToken.trim()
        // The token is trimmed first, so a whitespace-only token fails here with
        // IllegalArgumentException and no request is made; the trimmed value is what gets sent.
        require(token.isNotEmpty()) {
            "purchaseToken required — mint at button press (0318); server does not dedup when omitted"
        }
        val body = JSONObject().apply {
            put("characterId", characterId)
            put("packId", packId)
            put("purchaseToken", token)
        }
        val data = post("$base/v1/commerce/chat-quota/purchase", body)
        return PurchaseResponse(
            coinsSpent = data.optInt("coinsSpent", 0),
            messagesGranted = data.optInt("messagesGranted", 0),
            quotaRemaining = data.optInt("quotaRemaining", 0),
            quotaUnlimited = data.optBoolean("quotaUnlimited", false),
            transactionId = data.optString("transactionId", ""),
            purchaseToken = data.optString("purchaseToken", token),
        )
    }

    override fun rolesForDrama(dramaId: String): List<String> {
        // Drama's character ids from `{"items":[{"id":".."},...]}`. Missing/malformed
        // `items` → emptyList(); entries without an id are skipped.
        val data = get("$base/v1/dramas/$dramaId/characters")
        val items = data.optJSONArray("items") ?: return emptyList()
        // `{"items":[{"id":"a"},{},"x"]}` yields `["a"]`: the empty object has a blank id and the
        // string is not an object.
        return (0 until items.length()).mapNotNull { i ->
            items.optJSONObject(i)?.optString("id")?.takeIf { it.isNotEmpty() }
        }
    }

    override fun markRead(roomId: String, fullyReadOrder: Long) {
        // Unlike `send()` the response body is ignored.
        val body = JSONObject().put("fullyReadOrder", fullyReadOrder)
        // The returned data is discarded, but error envelopes still throw from execute.
        putForData("$base/v1/im/rooms/$roomId/read", body)
    }

    /**
     * This performs the full joined-rooms fetch and drops the notifications inbox.
     */
    override fun joinedRoomKinds(): List<JoinedRoomKind> = joinedRooms().rooms

    override fun joinedRooms(): JoinedRoomsSnapshot {
        // One fetch yields both the typed rooms and the notifications inbox. Rows lacking roomId are
        // skipped; kind goes through the wire mapper; blank displayName → null; avatarUrl is trimmed
        // and null only when absent; missing optional fields degrade to null rather than throw.
        val data = get("$base/v1/im/joined_rooms")
        val arr = data.optJSONArray("rooms")
        val rooms = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            JoinedRoomKind(
                roomId = o.optString("roomId").takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                kind = ChatRoomKind.fromWire(o.optString("kind")),
                displayName = o.optString("displayName").trim().takeIf { it.isNotEmpty() },
                avatarUrl = if (o.has("avatarUrl") && !o.isNull("avatarUrl")) o.optString("avatarUrl").trim() else null,
                repliability = repliabilityOf(o),
            )
        }
        return JoinedRoomsSnapshot(rooms = rooms, notifications = notificationsOf(data))
    }

    /**
     * The presence check separates "server said nothing" (null result) from an explicit `false`;
     * reason and hint are read only when repliable is present.
     */
    private fun repliabilityOf(o: JSONObject): RoomRepliability? =
        if (o.has("repliable") && !o.isNull("repliable")) RoomRepliability(
            repliable = o.optBoolean("repliable", false),
            reason = o.optString("notRepliableReason").trim().takeIf { it.isNotEmpty() },
            hint = o.optString("notRepliableHint").trim().takeIf { it.isNotEmpty() },
        ) else null

    /** The inbox row, or null when absent or without a roomId. */
    private fun notificationsOf(data: JSONObject): NotificationsInbox? {
        val o = data.optJSONObject("notifications") ?: return null
        // The inbox roomId is trimmed before the emptiness check, whereas room rows in joinedRooms
        // use roomId untrimmed.
        val roomId = o.optString("roomId").trim().takeIf { it.isNotEmpty() } ?: return null
        return NotificationsInbox(
            roomId = roomId,
            unreadCount = o.optInt("unreadCount", 0),
            hasUnread = o.optBoolean("hasUnread", false),
        )
    }

    override fun submitReport(request: ChatReportRequest): String {
        val body = JSONObject().apply {
            // eventId is included only when the normalizer returns non-null, and detail only when
            // it is non-empty after normalization.
            ChatReport.normalizeEventId(request.eventId)?.let { put("eventId", it) }
            put("reason", request.reason.wire)
            val detail = ChatReport.normalizeDetail(request.detail)
            if (detail.isNotEmpty()) put("detail", detail)
        }
        return try {
            post("$base/v1/im/rooms/${request.roomId}/reports", body).optString("reportId", "")
        } catch (e: ImApiException) {
            when {
                // Either the envelope code or the bare HTTP status is enough, so a 409 with no
                // parseable body still maps to the duplicate exception.
                e.code == REPORT_DUPLICATE || e.httpStatus == 409 ->
                    throw ImReportDuplicateException(e.message ?: "DUPLICATE_REPORT")
                e.code == REPORT_UNKNOWN_ROOM || e.httpStatus == 404 ->
                    throw ImReportUnknownRoomException(e.message ?: "UNKNOWN_ROOM")
                else -> throw e
            }
        }
    }

    override fun reportPlayerTouchHit(report: TouchpointHitReport) {
        val body = JSONObject().apply {
            put("type", "touch_hit")
            put("touchpointId", report.touchpointId)
            put("characterId", report.characterId)
            put("hook", report.hook)
            put("displayMode", report.displayMode)
            report.dramaId?.let { put("dramaId", it) }
            report.episodeId?.let { put("episodeId", it) }
            report.progressMs?.let { put("progressMs", it) }
            put("clientEventId", report.clientEventId)
        }
        // The response data is ignored; optional fields that are null are left out of the body
        // entirely.
        post("$base/v1/agent/player-events", body)
    }

    // ---- transport + error mapping --------------------------------------------

    private fun get(url: String): JSONObject =
        execute(Request.Builder().url(url).get().build())

    private fun post(url: String, body: JSONObject): JSONObject =
        execute(Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build())

    private fun putForData(url: String, body: JSONObject): JSONObject =
        execute(Request.Builder().url(url).put(body.toString().toRequestBody(JSON)).build())

    /**
     * Runs the call and returns the envelope `data` object. Maps quota-402 to
     * [ImQuotaExhaustedException] by either HTTP 402 or `code == 40201`.
     */
    private fun execute(request: Request): JSONObject {
        // `use` closes the response whether the call returns or throws.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A blank or non-JSON body leaves root null rather than failing the parse.
            val root = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
            // Without an envelope the code defaults from the HTTP outcome, but an unparsed body
            // always gives -1. Example: HTTP 200 with an empty body gives root null and code -1,
            // so the call ends in ImApiException(200, -1, "im http 200").
            val code = root?.optInt("code", if (resp.isSuccessful) 0 else -1) ?: -1
            // Grant daily cap → typed signal.
            if (code == 40202) {
                // The fallback message applies only when root is null; a parsed body without
                // `message` yields an empty string from optString.
                throw ImGrantDailyCapException(root?.optString("message") ?: "GRANT_DAILY_CAP")
            }
            // Distinct typed signals for a disabled grant source, a wallet mismatch and a
            // system read-only rejection, instead of the generic error below.
            when (code) {
                GRANT_SOURCE_DISABLED_AD ->
                    throw ImGrantSourceDisabledException(
                        QuotaGrantSource.AD, code, root?.optString("message") ?: "GRANT_SOURCE_DISABLED")
                GRANT_SOURCE_DISABLED_IAA ->
                    throw ImGrantSourceDisabledException(
                        QuotaGrantSource.IAA, code, root?.optString("message") ?: "GRANT_SOURCE_DISABLED")
                GRANT_WALLET_MISMATCH ->
                    throw ImGrantWalletMismatchException(
                        root?.optString("message") ?: "GRANT_WALLET_MISMATCH")
                SYSTEM_READ_ONLY ->
                    throw ImSystemReadOnlyException(
                        root?.optString("message") ?: "SYSTEM_READ_ONLY")
            }
            // Quota exhausted.
            if (resp.code == 402 || code == 40201) {
                throw ImQuotaExhaustedException(root?.optString("message") ?: "QUOTA_EXHAUSTED")
            }
            // Success requires both a 2xx status and code 0; an HTTP 500 carrying `code: 0` still
            // throws here.
            if (!resp.isSuccessful || code != 0) {
                throw ImApiException(
                    httpStatus = resp.code,
                    code = code,
                    message = root?.optString("message") ?: "im http ${resp.code}",
                )
            }
            // A missing `data` object becomes an empty JSONObject, so callers' opt* defaults take
            // over.
            return root?.optJSONObject("data") ?: JSONObject()
        }
    }

    /**
     * Envelope codes that execute and submitReport compare against; all other nonzero codes fall
     * through to the generic ImApiException.
     */
    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()

        // Report submit: duplicate / unknown room.
        const val REPORT_DUPLICATE = 40901
        const val REPORT_UNKNOWN_ROOM = 40401

        // Grant source disabled, per source.
        const val GRANT_SOURCE_DISABLED_AD = 40312
        const val GRANT_SOURCE_DISABLED_IAA = 40313

        // purchase/grant token used with a different wallet.
        const val GRANT_WALLET_MISMATCH = 40318

        // System read-only rejection.
        const val SYSTEM_READ_ONLY = 40301
    }
}
