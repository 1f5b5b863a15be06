package com.meldelor.sdk.core.storage

import com.meldelor.sdk.core.sync.SyncBatch
import com.meldelor.sdk.core.sync.SyncConstants
import com.meldelor.sdk.core.sync.SyncStore

/**
 * Room-backed [SyncStore]: one atomic transaction per sync batch writes the
 * timeline events, advances the cursor, and refreshes the local room index.
 */
class RoomSyncStore(
    private val db: CoreDatabase,
) : SyncStore {
    private val events = db.events()
    private val rooms = db.rooms()
    private val cursors = db.syncCursors()

    /**
     * Invoked inside [applyBatch]'s transaction after the event and room
     * writes, before the cursor advances.
     */
    internal var onBeforeCommit: (() -> Unit)? = null

    /**
     * "0" is returned when the account has no cursor row yet.
     */
    override fun loadCursor(userKey: String): String = cursors.cursor(userKey) ?: SyncConstants.INITIAL_CURSOR

    override fun applyBatch(
        userKey: String,
        batch: SyncBatch,
    ) {
        // Parsed before the transaction opens, so a non-numeric token throws without writing
        // anything.
        val incoming = batch.nextBatch.toLong()
        db.runInTransaction {
            if (batch.events.isNotEmpty()) {
                events.upsert(batch.events.map { it.toEntity(userKey) })
            }

            // Runs on every batch, including one with no events.
            events.deleteSupersededEchoes(userKey)

            // Room index: every room named in the batch or by one of its events
            // gets a row and a recency refresh.
            val now = System.currentTimeMillis()
            val touched = buildSet {
                addAll(batch.roomIds)
                batch.events.forEach { if (it.roomId.isNotEmpty()) add(it.roomId) }
            }
            for (roomId in touched) {
                // Ids from batch.roomIds can still be empty here; event room ids were already
                // filtered.
                if (roomId.isEmpty()) continue
                // Creates the row only when missing; touch then refreshes recency on new and
                // existing rows alike.
                rooms.insertIfAbsent(userKey, roomId, now)
                rooms.touch(userKey, roomId, now)
            }

            // Room metadata is written only when at least one field is present.
            for ((roomId, meta) in batch.roomMeta) {
                if (roomId.isEmpty()) continue
                if (meta.kind == null && meta.displayName == null && meta.hiddenFromRoomList == null) continue
                rooms.insertIfAbsent(userKey, roomId, now)
                rooms.updateRoomMeta(
                    userKey,
                    roomId,
                    kind = meta.kind,
                    displayName = meta.displayName,
                    hiddenFromRoomList = meta.hiddenFromRoomList,
                )
            }

            onBeforeCommit?.invoke()

            // Advance the cursor monotonically inside the same transaction:
            // a rollback above leaves the cursor untouched, and a backwards
            // token never rewinds local state.
            val current = cursors.cursor(userKey)?.toLongOrNull() ?: 0L
            // A stored cursor that isn't numeric counts as 0. For example, a stored 120 with an
            // incoming 100 keeps 120.
            cursors.upsert(SyncCursorEntity(userKey, maxOf(current, incoming).toString()))
        }
    }

    override fun knownRoomIds(userKey: String): Set<String> = rooms.roomIds(userKey).toSet()
}
