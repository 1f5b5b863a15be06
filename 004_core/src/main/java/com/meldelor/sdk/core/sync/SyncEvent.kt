package com.meldelor.sdk.core.sync

/**
 * One event from a room's `timeline.events` array in a `/sync` response.
 *
 * `content` is kept as a raw `Map` on purpose: payloads are delivered
 * verbatim without parsing domain JSON. `txnId` is null unless the
 * server sent a non-empty value.
 */
data class SyncEvent(
    val eventId: String,
    val roomId: String,
    val streamOrder: Long,
    val type: String,
    val sender: String,
    val originServerTs: Long,
    val txnId: String?,
    val content: Map<String, Any?>,
)
