package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Room-level row, keyed per user by (user_key, room_id).
 */
@Entity(tableName = "rooms", primaryKeys = ["user_key", "room_id"])
public data class ImRoomEntity(
    @ColumnInfo(name = "user_key") val userKey: String,
    @ColumnInfo(name = "room_id") val roomId: String,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    @ColumnInfo(name = "earliest_kept_order") val earliestKeptOrder: Long? = null,
    @ColumnInfo(name = "kind") val kind: String? = null,
    @ColumnInfo(name = "display_name") val displayName: String? = null,
    @ColumnInfo(name = "hidden_from_room_list") val hiddenFromRoomList: Boolean? = null,
    @ColumnInfo(name = "avatar_url") val avatarUrl: String? = null,
)
