package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo

/** A distinct (userKey, scope) pair present in the payload cache. */
public data class PayloadScope(
    @ColumnInfo(name = "user_key") public val userKey: String,
    @ColumnInfo(name = "scope") public val scope: String,
)
