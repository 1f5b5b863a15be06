package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Room draft row: one row per `(userKey, roomId)`.
 */
@Entity(tableName = "room_drafts", primaryKeys = ["user_key", "room_id"])
public data class RoomDraftEntity(
    @ColumnInfo(name = "user_key") public val userKey: String,
    @ColumnInfo(name = "room_id") public val roomId: String,
    @ColumnInfo(name = "body") public val body: String,
    /** Last-write timestamp. */
    @ColumnInfo(name = "updated_at") public val updatedAt: Long,
)
