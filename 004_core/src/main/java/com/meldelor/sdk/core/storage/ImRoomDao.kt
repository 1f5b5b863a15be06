package com.meldelor.sdk.core.storage

import androidx.room.Dao
import androidx.room.Query

/**
 * Room Dao for [ImRoomEntity].
 *
 * `insertIfAbsent` is `INSERT OR IGNORE`, so an existing row keeps its
 * `updated_at`. (Callers that need to *bump* the timestamp use [touch].)
 */
@Dao
interface ImRoomDao {

    /**
     * New rows start with earliest_kept_order NULL.
     */
    @Query(
        "INSERT OR IGNORE INTO rooms(user_key, room_id, updated_at, earliest_kept_order) " +
            "VALUES(:userKey, :roomId, :updatedAt, NULL)",
    )
    fun insertIfAbsent(userKey: String, roomId: String, updatedAt: Long)

    /**
     * Changes nothing if the row is absent, so call insertIfAbsent first when the row may not
     * exist.
     */
    @Query("UPDATE rooms SET updated_at = :updatedAt WHERE user_key = :userKey AND room_id = :roomId")
    fun touch(userKey: String, roomId: String, updatedAt: Long)

    /**
     * Passing null clears the column.
     */
    @Query("UPDATE rooms SET earliest_kept_order = :order WHERE user_key = :userKey AND room_id = :roomId")
    fun setEarliestKeptOrder(userKey: String, roomId: String, order: Long?)

    @Query("SELECT room_id FROM rooms WHERE user_key = :userKey")
    fun roomIds(userKey: String): List<String>

    /**
     * Null means either that no row exists or that the column is NULL.
     */
    @Query("SELECT earliest_kept_order FROM rooms WHERE user_key = :userKey AND room_id = :roomId")
    fun earliestKeptOrder(userKey: String, roomId: String): Long?

    @Query("SELECT * FROM rooms WHERE user_key = :userKey ORDER BY updated_at DESC")
    fun allRooms(userKey: String): List<ImRoomEntity>

    /**
     * Overwrite the nullable `rooms` metadata fields (null = keep existing).
     */
    @Query(
        "UPDATE rooms SET kind = COALESCE(:kind, kind), display_name = COALESCE(:displayName, display_name), hidden_from_room_list = COALESCE(:hiddenFromRoomList, hidden_from_room_list) " +
            "WHERE user_key = :userKey AND room_id = :roomId",
    )
    /**
     * COALESCE means a field can never be reset to NULL through this method.
     */
    fun updateRoomMeta(
        userKey: String,
        roomId: String,
        kind: String?,
        displayName: String?,
        hiddenFromRoomList: Boolean?,
    )

    /** Patch the nullable `avatar_url` field. Null = keep existing. */
    @Query(
        "UPDATE rooms SET avatar_url = COALESCE(:avatarUrl, avatar_url) " +
            "WHERE user_key = :userKey AND room_id = :roomId",
    )
    /**
     * For the same reason, an existing avatar_url cannot be cleared here.
     */
    fun updateRoomAvatarUrl(userKey: String, roomId: String, avatarUrl: String?)

    /**
     * Deletes rows for every user_key and returns the number of deleted rows.
     */
    @Query("DELETE FROM rooms")
    fun deleteAllRooms(): Int
}
