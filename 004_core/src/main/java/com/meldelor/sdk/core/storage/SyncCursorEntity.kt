package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single-row-per-account sync cursor (`sync_cursors` table), keyed by
 * `user_key`. `next_batch` is the pagination token stored after each applied
 * batch.
 */
@Entity(tableName = "sync_cursors")
data class SyncCursorEntity(
    @PrimaryKey @ColumnInfo(name = "user_key") val userKey: String,
    @ColumnInfo(name = "next_batch") val nextBatch: String,
)
