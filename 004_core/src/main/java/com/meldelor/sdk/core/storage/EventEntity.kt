package com.meldelor.sdk.core.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * events — ordered by server streamOrder.
 * Primary key (user_key, event_id): unique within a user scope, not globally across users.
 *
 * `local_status` is a local send marker ('sending' / 'failed'); rows default to 'synced'.
 */
@Entity(
    tableName = "events",
    primaryKeys = ["user_key", "event_id"],
    indices = [Index(value = ["user_key", "room_id", "stream_order"])]
)
/**
 * Rows built without localStatus count as delivered. A null or empty txnId leaves the row out of
 * echo deduplication.
 */
public data class EventEntity(
    @ColumnInfo(name = "user_key") val userKey: String,
    @ColumnInfo(name = "event_id") val eventId: String,
    @ColumnInfo(name = "room_id") val roomId: String,
    @ColumnInfo(name = "stream_order") val streamOrder: Long,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "sender") val sender: String,
    @ColumnInfo(name = "origin_server_ts") val originServerTs: Long,
    @ColumnInfo(name = "txn_id") val txnId: String?,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "local_status") val localStatus: String = LocalStatus.SYNCED
)
