package com.meldelor.sdk.core.sync

/**
 * isFullPage treats 100 or more events as a full page. isCursorValid rejects an empty or
 * non-numeric nextBatch.
 */
data class ParsedSyncResponse(
    val nextBatch: String,
    val events: List<SyncEvent>,
    /** Map<characterId, QuotaSnapshot>. */
    val quotasByCharacter: Map<String, QuotaSnapshot>,
    /** Tập các `room_id` xuất hiện trong response. */
    val roomIds: Set<String>,
    /** Metadata của từng phòng (roomId → SyncRoomMeta). Rỗng theo mặc định. */
    val roomMeta: Map<String, SyncRoomMeta> = emptyMap(),
    /** Số lần xem ads còn lại trong ngày. Null = field ausente. */
    val adGrantsRemainingToday: Int? = null,
    /** Epoch-ms del servidor. Null = field ausente. */
    val serverNowMs: Long? = null
) {
    val isFullPage: Boolean
        get() = events.size >= SyncConstants.PAGE_SIZE

    val isCursorValid: Boolean
        get() = nextBatch.toLongOrNull() != null
}
