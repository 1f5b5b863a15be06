/*
 * Room DAO for read cursors keyed by user and room, with a full-row lookup, a lookup of only the
 * order, and an upsert.
 */
package com.meldelor.sdk.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Per-room read cursor. */
@Dao
interface RoomReadCursorDao {
    @Query("SELECT * FROM room_read_cursors WHERE user_key = :userKey AND room_id = :roomId")
    fun find(userKey: String, roomId: String): RoomReadCursorEntity?

    /** Just the order number. */
    @Query("SELECT read_up_to_order FROM room_read_cursors WHERE user_key = :userKey AND room_id = :roomId")
    fun readUpTo(userKey: String, roomId: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(cursor: RoomReadCursorEntity)
}
