/*
 * Turns a `/sync` JSON body into a ParsedSyncResponse. It picks the payload root, then walks each
 * room for metadata and timeline events and sorts the events by stream order. It then reads the
 * account-data quotas, the ad grants counter and the server clock. Event content is converted
 * recursively into plain Kotlin maps and lists, so callers never handle org.json types. Absent or
 * mistyped fields fall back to defaults rather than failing; only a body that is not a JSON object
 * makes the JSONObject constructor throw.
 */
package com.meldelor.sdk.core.sync

import org.json.JSONArray
import org.json.JSONObject

/** Parses `GET /sync` response bodies into [ParsedSyncResponse]. */
object SyncResponseParser {

    fun parse(body: String): ParsedSyncResponse {
        val outer = JSONObject(body)
        // The body is the root when it has `nextBatch` or `rooms` at top level; otherwise a `data`
        // wrapper is used if present, else the outer object anyway.
        val root = if (outer.has("nextBatch") || outer.has("rooms")) {
            outer
        } else {
            outer.optJSONObject("data") ?: outer
        }
        // A missing `nextBatch` yields "0".
        val nextBatch = root.optString("nextBatch", "0")
        val events = mutableListOf<SyncEvent>()
        val roomIds = linkedSetOf<String>()
        val roomMeta = linkedMapOf<String, SyncRoomMeta>()
        val rooms = root.optJSONObject("rooms")
        if (rooms != null) {
            val roomIdKeys = rooms.keys()
            while (roomIdKeys.hasNext()) {
                val roomId = roomIdKeys.next()
                // Every room key is recorded, even when its value is not an object or has no
                // timeline, so rooms without events are still reported.
                roomIds.add(roomId)
                val roomObj = rooms.optJSONObject(roomId)
                if (roomObj != null) {
                    val kind = roomObj.optString("kind").trim().ifEmpty { null }
                    val displayName = roomObj.optString("displayName").trim().ifEmpty { null }
                    // Null when the key is absent, so callers can tell "not sent" from an explicit
                    // false.
                    val hiddenFromRoomList = if (roomObj.has("hiddenFromRoomList")) {
                        roomObj.optBoolean("hiddenFromRoomList", false)
                    } else null
                    val suggestedChips = parseSuggestedChips(roomObj.optJSONArray("suggestedChips"))
                    val quickMenu = parseQuickMenu(roomObj.optJSONArray("quickMenu"))
                    val suggestedChipsTitle = roomObj.optString("suggestedChipsTitle").trim().ifEmpty { null }
                    // An entry is stored only if at least one of these five fields is set;
                    // `suggestedChipsTitle` alone does not create one.
                    if (kind != null || displayName != null || hiddenFromRoomList != null || suggestedChips.isNotEmpty() || quickMenu.isNotEmpty()) {
                        roomMeta[roomId] = SyncRoomMeta(kind, displayName, hiddenFromRoomList, suggestedChips, quickMenu, suggestedChipsTitle)
                    }
                }
                // A room that is not an object, or that lacks a timeline or an events array, moves
                // on to the next room.
                val timeline = roomObj?.optJSONObject("timeline") ?: continue
                val evArray = timeline.optJSONArray("events") ?: continue
                for (i in 0 until evArray.length()) {
                    val ev = evArray.optJSONObject(i) ?: continue
                    events.add(parseEvent(ev))
                }
            }
        }
        // sortedBy is stable, so events with equal streamOrder, including the 0 default, keep
        // room-then-array order; order 5 in room A and 3 in room B come out B first.
        val ordered = events.sortedBy { it.streamOrder }

        // Account-data block: per-character quotas and the remaining ad grants counter.
        val accountData = root.optJSONObject("accountData")
        val quotas = mutableMapOf<String, QuotaSnapshot>()
        if (accountData != null) {
            val byChar = accountData.optJSONObject("quotasByCharacter")
            if (byChar != null) {
                val keys = byChar.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val q = byChar.optJSONObject(k) ?: continue
                    // Non-object entries are skipped; missing fields give 0 remaining and not
                    // unlimited.
                    quotas[k] = QuotaSnapshot(
                        remaining = q.optInt("remaining", 0),
                        unlimited = q.optBoolean("unlimited", false),
                    )
                }
            }
        }
        // Null means the key was absent; a present but non-numeric value becomes -1.
        val adGrants = if (accountData != null && accountData.has("adGrantsRemainingToday")) {
            accountData.optInt("adGrantsRemainingToday", -1)
        } else null
        // Only a positive `serverNow` is kept; zero, negative or missing gives null.
        val serverNowMs = if (root.has("serverNow")) root.optLong("serverNow", 0L).takeIf { it > 0L } else null

        return ParsedSyncResponse(nextBatch, ordered, quotas, roomIds, roomMeta, adGrants, serverNowMs)
    }

    private fun parseSuggestedChips(arr: JSONArray?): List<SuggestedChip> {
        if (arr == null) return emptyList()
        // optString returns "" for absent keys, so chips lacking any of the three fields are
        // dropped, as are non-object entries.
        val out = ArrayList<SuggestedChip>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); val text = o.optString("text"); val sendText = o.optString("sendText")
            if (id.isNotEmpty() && text.isNotEmpty() && sendText.isNotEmpty()) out.add(SuggestedChip(id, text, sendText))
        }
        return out
    }

    private fun parseQuickMenu(arr: JSONArray?): List<QuickMenuItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<QuickMenuItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id"); val display = o.optString("display"); val sendText = o.optString("sendText")
            if (id.isNotEmpty() && display.isNotEmpty() && sendText.isNotEmpty()) {
                // The icon is kept only when the raw value is a String; numbers or JSON null give
                // null.
                val icon = (o.opt("icon") as? String)
                out.add(QuickMenuItem(id, display, sendText, icon))
            }
        }
        return out
    }

    /** `txnId` is null unless the key is present and non-empty. */
    private fun parseEvent(ev: JSONObject): SyncEvent {
        val txnId = ev.optString("txnId", "").ifEmpty { null }
        // Missing strings become "" and missing numbers 0, so a malformed event is still returned
        // rather than rejected.
        return SyncEvent(
            eventId = ev.optString("eventId", ""),
            roomId = ev.optString("roomId", ""),
            streamOrder = ev.optLong("streamOrder", 0L),
            type = ev.optString("type", ""),
            sender = ev.optString("sender", ""),
            originServerTs = ev.optLong("originServerTs", 0L),
            txnId = txnId,
            content = toMap(ev.optJSONObject("content")),
        )
    }

    private fun toMap(obj: JSONObject?): Map<String, Any?> {
        if (obj == null) return emptyMap()
        val out = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out[k] = unwrap(obj.opt(k))
        }
        return out
    }

    /**
     * JSONObject.NULL maps to null and nested objects and arrays recurse into maps and lists,
     * while strings, numbers and booleans pass through unchanged.
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        else -> value
    }
}
