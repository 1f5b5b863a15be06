/*
 * Keeps the chat client's local state in Room, with one DAO each for rooms, events, read cursors
 * and drafts, all scoped by a user key. Event reads turn entities into ImEventRecord through
 * toRecord, and every one of those calls shares a single parse cache. Read cursors only move
 * forward, and a blank draft removes the stored row. Outgoing messages are written right away as
 * local echoes at the end of the room, and their status is updated later. Callers can watch tables
 * through Room's InvalidationTracker and must close the returned handle to stop watching.
 */
package com.meldelor.sdk.core.storage

import androidx.room.InvalidationTracker
import com.meldelor.sdk.core.sync.SyncEventTypes
import org.json.JSONObject

/**
 * [ImLocalStore] backed by [CoreDatabase].
 */
class RoomImLocalStore(private val db: CoreDatabase) : ImLocalStore {

    private val events = db.events()
    private val rooms = db.rooms()
    private val readCursors = db.roomReadCursors()
    private val drafts = db.roomDrafts()
    /**
     * One instance serves every toRecord conversion in this store, so timeline, latestMessage,
     * echo and pending-send reads all share it.
     */
    private val parseCache = EventContentParseCache()

    override fun rooms(userKey: String): List<ImRoomRecord> = rooms.allRooms(userKey).map {
        ImRoomRecord(it.roomId, it.updatedAt, it.kind, it.displayName, it.hiddenFromRoomList, it.avatarUrl)
    }

    override fun timeline(userKey: String, roomId: String): List<ImEventRecord> =
        events.eventsInRoom(userKey, roomId).map { it.toRecord(parseCache) }

    override fun latestMessage(userKey: String, roomId: String): ImEventRecord? =
        events.latestMessage(userKey, roomId)?.toRecord(parseCache)

    override fun unreadCount(userKey: String, roomId: String, selfSender: String): Int {
        // A room with no cursor row counts as read up to 0, and that value is the threshold passed
        // to the event DAO's unread query.
        val upTo = readCursors.readUpTo(userKey, roomId) ?: 0L
        return events.unreadCount(userKey, roomId, selfSender, upTo)
    }

    override fun readUpTo(userKey: String, roomId: String): Long =
        readCursors.readUpTo(userKey, roomId) ?: 0L

    /**
     * Stored 40 with uptoOrder 25 keeps 40, while uptoOrder 55 writes 55. The dirty flag is always
     * replaced by the value passed in.
     */
    override fun markRead(userKey: String, roomId: String, uptoOrder: Long, dirty: Boolean) {
        val cursor = readCursors.readUpTo(userKey, roomId) ?: 0L
        readCursors.upsert(
            RoomReadCursorEntity(userKey, roomId, maxOf(cursor, uptoOrder), dirty),
        )
    }

    override fun appendLocalEcho(
        userKey: String,
        roomId: String,
        sender: String,
        txnId: String,
        content: Map<String, Any?>,
        status: String,
    ): ImEventRecord {
        // Echoes append at the tail of the room (order = max + 1) under the
        // synthetic id "echo:$txnId".
        val order = (events.maxOrder(userKey, roomId) ?: 0L) + 1L
        // originServerTs comes from the device clock, and content is stored as JSON text. A room
        // whose highest order is 17 gets 18 here, and an empty room gets 1.
        val entity = EventEntity(
            userKey = userKey,
            eventId = "$ECHO_ID_PREFIX$txnId",
            roomId = roomId,
            streamOrder = order,
            type = SyncEventTypes.ROOM_MESSAGE,
            sender = sender,
            originServerTs = System.currentTimeMillis(),
            txnId = txnId,
            content = JSONObject(content).toString(),
            localStatus = status,
        )
        // Reusing a txnId gives the same eventId, so the same row is written again through
        // upsertOne.
        events.upsertOne(entity)
        // The record is built from the in-memory entity, not read back from the database.
        return entity.toRecord(parseCache)
    }

    override fun updateLocalStatus(userKey: String, eventId: String, status: String) =
        events.setLocalStatus(userKey, eventId, status)

    override fun eventByTxn(userKey: String, roomId: String, txnId: String): ImEventRecord? =
        events.byTxn(userKey, roomId, txnId)?.toRecord(parseCache)

    override fun pendingSends(userKey: String): List<ImEventRecord> =
        events.pendingSends(userKey).map { it.toRecord(parseCache) }

    override fun latestPendingOutbound(userKey: String, roomId: String): ImEventRecord? =
        events.latestPendingOutbound(userKey, roomId)?.toRecord(parseCache)

    override fun hasFailedOutbound(userKey: String, roomId: String): Boolean =
        events.failedCount(userKey, roomId) > 0

    override fun draft(userKey: String, roomId: String): String =
        drafts.find(userKey, roomId)?.body.orEmpty()

    override fun drafts(userKey: String): Map<String, ImDraftRecord> =
        drafts.allFor(userKey).associate { it.roomId to ImDraftRecord(it.body, it.updatedAt) }

    override fun saveDraft(userKey: String, roomId: String, body: String, updatedAtMs: Long) {
        // An empty or whitespace-only body deletes the row instead of storing it, so draft() then
        // returns an empty string.
        if (body.isBlank()) {
            drafts.delete(userKey, roomId)
            return
        }
        drafts.upsert(RoomDraftEntity(userKey, roomId, body, updatedAtMs))
    }

    override fun updateRoomAvatarUrl(userKey: String, roomId: String, avatarUrl: String?) {
        // A null URL leaves the stored avatar as it is, so this method cannot clear an avatar.
        if (avatarUrl == null) return
        rooms.updateRoomAvatarUrl(userKey, roomId, avatarUrl)
    }

    override fun addInvalidationListener(tables: Set<String>, onChanged: () -> Unit): AutoCloseable {
        val observer = object : InvalidationTracker.Observer(tables.toTypedArray()) {
            // The set of changed tables is ignored, and the callback fires for any invalidation of
            // the watched tables.
            override fun onInvalidated(tables: Set<String>) { onChanged() }
        }
        db.invalidationTracker.addObserver(observer)
        return AutoCloseable { db.invalidationTracker.removeObserver(observer) }
    }

    private companion object {
        const val ECHO_ID_PREFIX = "echo:"
    }
}
