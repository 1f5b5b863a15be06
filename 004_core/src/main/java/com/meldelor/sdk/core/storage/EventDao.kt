package com.meldelor.sdk.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Every query here filters on user_key except deleteAllSynced and countPendingAllUsers, which span
 * all users for cache management.
 */
@Dao
public interface EventDao {
    /**
     * REPLACE on the (user_key, event_id) key deletes the old row and inserts the new one whole,
     * so an incoming row with the default 'synced' status overwrites a local 'sending' or 'failed'
     * marker.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun upsert(events: List<EventEntity>)

    // Number of events stored for a user.
    @Query("SELECT COUNT(*) FROM events WHERE user_key = :userKey")
    public fun count(userKey: String): Int

    /**
     * Oldest first; the filter and sort match the (user_key, room_id, stream_order) index.
     */
    @Query("SELECT * FROM events WHERE user_key = :userKey AND room_id = :roomId ORDER BY stream_order ASC")
    public fun eventsInRoom(userKey: String, roomId: String): List<EventEntity>

    /**
     * Null when the room has no rows, because MAX over an empty set is NULL.
     */
    @Query("SELECT MAX(stream_order) FROM events WHERE user_key = :userKey AND room_id = :roomId")
    public fun maxOrder(userKey: String, roomId: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public fun upsertOne(event: EventEntity)

    /**
     * With no ORDER BY, if a pending send and its synced echo share a txn_id before
     * deleteSupersededEchoes runs, which of the two is returned is not defined.
     */
    @Query("SELECT * FROM events WHERE user_key = :userKey AND room_id = :roomId AND txn_id = :txnId LIMIT 1")
    public fun byTxn(userKey: String, roomId: String, txnId: String): EventEntity?

    @Query("UPDATE events SET local_status = :status WHERE user_key = :userKey AND event_id = :eventId")
    public fun setLocalStatus(userKey: String, eventId: String, status: String)

    /**
     * Deleting an event_id that is not stored changes nothing.
     */
    @Query("DELETE FROM events WHERE user_key = :userKey AND event_id = :eventId")
    public fun deleteByEventId(userKey: String, eventId: String)

    // Latest user-visible message preview for the inbox list. Skips client-internal signals
    // (typing / quota / memory-created / streaming / suggested chips) so the preview shows the
    // real chat text that sits below them.
    @Query("SELECT * FROM events WHERE user_key = :userKey AND room_id = :roomId AND type NOT IN ('app.agent.typing', 'app.quota.update', 'app.memory.created', 'app.agent.streaming', 'app.suggested_chips.update') ORDER BY stream_order DESC LIMIT 1")
    public fun latestMessage(userKey: String, roomId: String): EventEntity?

    @Query("SELECT COUNT(*) FROM events WHERE user_key = :userKey AND room_id = :roomId AND type IN ('m.room.message', 'app.system.notice') AND sender <> :selfSender AND stream_order > :readUpTo")
    public fun unreadCount(userKey: String, roomId: String, selfSender: String, readUpTo: Long): Int

    // Outbound sends still owed to the server ('sending' or 'failed'), oldest first.
    // Synced (delivered) rows are never returned.
    @Query("SELECT * FROM events WHERE user_key = :userKey AND local_status IN ('sending', 'failed') ORDER BY stream_order ASC")
    public fun pendingSends(userKey: String): List<EventEntity>

    // --- IM cache storage management ---------------------------
    // Synced, server-confirmed IM events can be re-synced, so dropping them only costs a re-sync.
    @Query("DELETE FROM events WHERE local_status = 'synced'")
    public fun deleteAllSynced(): Int

    // Non-synced ('sending' / 'failed') rows across all users. They are user-authored sends not yet
    // acknowledged by the server, so a cache wipe leaves them untouched.
    @Query("SELECT COUNT(*) FROM events WHERE local_status != 'synced'")
    public fun countPendingAllUsers(): Int

    // Removes any non-synced row (sending/failed) that has a synced sibling for the same
    // (user_key, room_id, txn_id). The synced sibling is the server echo, so it supersedes the
    // local predecessor. Rows with an empty txnId are not deduplicated (no identity).
    @Query(
        "DELETE FROM events " +
        "WHERE user_key = :userKey AND local_status != 'synced' " +
        "AND txn_id IS NOT NULL AND txn_id != '' " +
        "AND EXISTS (SELECT 1 FROM events AS t " +
        "WHERE t.user_key = :userKey AND t.room_id = events.room_id " +
        "AND t.txn_id = events.txn_id AND t.local_status = 'synced')"
    )
    /**
     * Returns the number of rows deleted. Example: a 'failed' row and a 'synced' row both with
     * txn_id 't1' in the same room leaves only the synced row, and the call returns 1. A matching
     * txn_id in another room does not count.
     */
    public fun deleteSupersededEchoes(userKey: String): Int

    // Latest still-pending (non-synced) message in a room. Excludes the same internal types as
    // [latestMessage].
    @Query("SELECT * FROM events WHERE user_key = :userKey AND room_id = :roomId AND local_status != 'synced' AND type NOT IN ('app.agent.typing', 'app.quota.update', 'app.memory.created', 'app.agent.streaming', 'app.suggested_chips.update') ORDER BY stream_order DESC LIMIT 1")
    public fun latestPendingOutbound(userKey: String, roomId: String): EventEntity?

    // Number of failed sends in a room.
    @Query("SELECT COUNT(*) FROM events WHERE user_key = :userKey AND room_id = :roomId AND local_status = 'failed'")
    public fun failedCount(userKey: String, roomId: String): Int

    // Count of events in a room.
    @Query("SELECT COUNT(*) FROM events WHERE user_key = :userKey AND room_id = :roomId")
    public fun countInRoom(userKey: String, roomId: String): Int

    // stream_order of the (offset + 1)-th newest event in the room, i.e. `LIMIT 1 OFFSET :offset`
    // of the newest-first slice; null when the room has no more than `offset` events.
    @Query("SELECT stream_order FROM events WHERE user_key = :userKey AND room_id = :roomId ORDER BY stream_order DESC LIMIT 1 OFFSET :offset")
    public fun thresholdOrder(userKey: String, roomId: String, offset: Int): Long?

    // Evicts SYNCED events below the threshold. Pending 'sending' / 'failed' rows are never evicted.
    @Query("DELETE FROM events WHERE user_key = :userKey AND room_id = :roomId AND local_status = 'synced' AND stream_order < :threshold")
    public fun deleteSyncedBelow(userKey: String, roomId: String, threshold: Long): Int

    // Oldest retained stream_order in a room (null when empty).
    @Query("SELECT MIN(stream_order) FROM events WHERE user_key = :userKey AND room_id = :roomId")
    public fun minOrder(userKey: String, roomId: String): Long?
}
