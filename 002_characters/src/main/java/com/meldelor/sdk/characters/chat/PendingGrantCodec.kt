/*
 * Converts a list of pending grants to a JSON array string and back, writing the source through
 * its wire form and reading it back with QuotaGrantSource.fromWire.
 */
package com.meldelor.sdk.characters.chat

import org.json.JSONArray
import org.json.JSONObject

/** JSON serialization of a pending-grant list. */
internal object PendingGrantCodec {

    /**
     * Writes every grant without checking it, so invalid entries are filtered only when decoding.
     */
    fun encode(grants: List<PendingChatQuotaGrant>): String {
        val arr = JSONArray()
        grants.forEach { g ->
            arr.put(
                JSONObject()
                    .put("hostToken", g.hostToken)
                    .put("characterId", g.characterId)
                    .put("amount", g.amount)
                    .put("source", g.source.wire)
                    .put("recordedAtMs", g.recordedAtMs)
                    .put("attempts", g.attempts),
            )
        }
        return arr.toString()
    }

    /**
     * Decode, dropping any entry that can't be faithfully restored (missing hostToken /
     * characterId, non-positive amount, or an unparseable source).
     */
    fun decode(raw: String): List<PendingChatQuotaGrant> {
        // A raw string that is not a JSON array throws here; only problems inside single entries
        // are skipped.
        val arr = JSONArray(raw)
        val out = ArrayList<PendingChatQuotaGrant>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing key gives an empty string, so this check rejects both absent and
            // whitespace-only tokens.
            val hostToken = o.optString("hostToken").takeIf { it.isNotBlank() } ?: continue
            val characterId = o.optString("characterId").takeIf { it.isNotBlank() } ?: continue
            // A missing or non-numeric amount defaults to 0, so it is dropped just like zero or
            // negative values.
            val amount = o.optInt("amount", 0).takeIf { it > 0 } ?: continue
            val source = QuotaGrantSource.fromWire(o.optString("source")) ?: continue
            // A missing recordedAtMs becomes 0, which makes the grant expired for any clock more
            // than a TTL past epoch.
            out.add(
                PendingChatQuotaGrant(
                    hostToken = hostToken,
                    characterId = characterId,
                    amount = amount,
                    source = source,
                    recordedAtMs = o.optLong("recordedAtMs", 0L),
                    attempts = o.optInt("attempts", 0),
                ),
            )
        }
        return out
    }
}
