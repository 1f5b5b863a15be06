/*
 * Maps a sync event to a stored event row for one account, always marked as synced.
 */
@file:JvmName("RoomSyncStoreKt")

package com.meldelor.sdk.core.storage

import com.meldelor.sdk.core.sync.SyncEvent
import org.json.JSONObject

/**
 * Content goes through JSONObject and is stored as its serialized text.
 */
fun SyncEvent.toEntity(userKey: String): EventEntity =
    EventEntity(
        userKey = userKey,
        eventId = eventId,
        roomId = roomId,
        streamOrder = streamOrder,
        type = type,
        sender = sender,
        originServerTs = originServerTs,
        txnId = txnId,
        content = JSONObject(content).toString(),
        localStatus = LocalStatus.SYNCED,
    )
