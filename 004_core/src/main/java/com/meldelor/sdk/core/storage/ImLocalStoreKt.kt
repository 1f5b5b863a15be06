@file:JvmName("ImLocalStoreKt")

package com.meldelor.sdk.core.storage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Map an [EventEntity] row into the service contract, decoding its content
 * through [cache].
 */
fun EventEntity.toRecord(cache: EventContentParseCache): ImEventRecord =
    ImEventRecord(
        eventId = eventId,
        roomId = roomId,
        streamOrder = streamOrder,
        type = type,
        sender = sender,
        originServerTs = originServerTs,
        txnId = txnId,
        content = cache.parse(eventId, content),
        localStatus = localStatus,
    )

/**
 * Total JSON object decoder: returns an empty map instead of throwing when
 * [text] is not a valid JSON object.
 */
internal fun parseJsonObject(text: String): Map<String, Any?> = try {
    // JSONObject throws on malformed text or a top-level array; the catch turns both into an empty
    // map.
    jsonObjectToMap(JSONObject(text))
} catch (_: Exception) {
    emptyMap()
}

private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    for (k in obj.keys()) out[k] = unwrapJson(obj.opt(k))
    return out
}

private fun unwrapJson(value: Any?): Any? = when {
    // JSONObject.NULL is a sentinel, not Kotlin null; mapping it keeps a JSON null from leaking
    // through.
    value == null || value == JSONObject.NULL -> null
    value is JSONObject -> jsonObjectToMap(value)
    // Arrays become Lists, and their elements are unwrapped recursively.
    value is JSONArray -> (0 until value.length()).map { unwrapJson(value.opt(it)) }
    else -> value
}
