package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity

/** Generic payload cache row. */
@Entity(tableName = "payload_cache", primaryKeys = ["user_key", "scope", "key"])
public data class PayloadCacheEntity(
    @ColumnInfo(name = "user_key") public val userKey: String,
    @ColumnInfo(name = "scope") public val scope: String,
    @ColumnInfo(name = "key") public val key: String,
    @ColumnInfo(name = "payload") public val payload: String,
    @ColumnInfo(name = "updated_at") public val updatedAt: Long,
    @ColumnInfo(name = "expires_at") public val expiresAt: Long,
)
