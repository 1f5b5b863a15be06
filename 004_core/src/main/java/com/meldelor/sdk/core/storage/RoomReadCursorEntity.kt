package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Local read cursor for a room, one row per account and room.
 */
@Entity(tableName = "room_read_cursors", primaryKeys = ["user_key", "room_id"])
data class RoomReadCursorEntity(
    @ColumnInfo(name = "user_key") val userKey: String,
    @ColumnInfo(name = "room_id") val roomId: String,
    @ColumnInfo(name = "read_up_to_order") val readUpToOrder: Long,
    @ColumnInfo(name = "dirty") val dirty: Boolean = false,
)
