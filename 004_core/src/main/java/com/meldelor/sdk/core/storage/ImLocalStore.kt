package com.meldelor.sdk.core.storage

/**
 * Persistent read-model contract used by the IM service layer.
 *
 * Row queries and writes are partitioned by `userKey`; listeners registered
 * through [addInvalidationListener] are notified when the given tables change.
 */
interface ImLocalStore {

    // ----- Room list -------------------------------------------------

    fun rooms(userKey: String): List<ImRoomRecord>

    // ----- Timeline query --------------------------------------------

    /**
     * Persisted timeline rows of [roomId] for [userKey].
     */
    fun timeline(userKey: String, roomId: String): List<ImEventRecord>

    // ----- Local convenience queries --------------------------------

    fun latestMessage(userKey: String, roomId: String): ImEventRecord?

    fun unreadCount(userKey: String, roomId: String, selfSender: String): Int

    fun readUpTo(userKey: String, roomId: String): Long

    /**
     * uptoOrder is compared in the same unit that readUpTo returns.
     */
    fun markRead(userKey: String, roomId: String, uptoOrder: Long, dirty: Boolean)

    // ----- Outbound writes ------------------------------------------

    /**
     * Write a local-echo row for an outbound message that has not yet been
     * confirmed and return it.
     */
    fun appendLocalEcho(
        userKey: String,
        roomId: String,
        sender: String,
        txnId: String,
        content: Map<String, Any?>,
        status: String,
    ): ImEventRecord

    /**
     * Takes no roomId, so eventId alone must find the row within userKey.
     */
    fun updateLocalStatus(userKey: String, eventId: String, status: String)

    /**
     * A txnId is looked up only within one room, so the same txnId in another room is not matched.
     */
    fun eventByTxn(userKey: String, roomId: String, txnId: String): ImEventRecord?

    // ----- Send-queue bootstrap ------------------------------------

    fun pendingSends(userKey: String): List<ImEventRecord>

    /**
     * Returns null when the room has no pending outbound row.
     */
    fun latestPendingOutbound(userKey: String, roomId: String): ImEventRecord?

    fun hasFailedOutbound(userKey: String, roomId: String): Boolean

    // ----- Per-room draft ------------------------------------------

    fun draft(userKey: String, roomId: String): String

    /** Snapshot of every persisted per-room draft for [userKey], keyed by room id. */
    fun drafts(userKey: String): Map<String, ImDraftRecord>

    /**
     * The caller supplies updatedAtMs, so the store never reads a clock itself for drafts.
     */
    fun saveDraft(userKey: String, roomId: String, body: String, updatedAtMs: Long)

    // ----- Avatar cache --------------------------------------------

    fun updateRoomAvatarUrl(userKey: String, roomId: String, avatarUrl: String?)

    // ----- Invalidation --------------------------------------------

    fun addInvalidationListener(tables: Set<String>, onChanged: () -> Unit): AutoCloseable

    companion object
    {
        // Names passed to addInvalidationListener; TABLE_ROOMS must match the table name in
        // ImRoomDao's SQL.
        const val TABLE_EVENTS = "events"
        const val TABLE_ROOMS  = "rooms"

        const val TABLE_READ_CURSORS = "room_read_cursors"

        const val TABLE_DRAFTS = "room_drafts"
    }
}
