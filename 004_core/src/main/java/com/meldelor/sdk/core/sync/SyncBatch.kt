/*
 * Packs one parsed sync response into a batch for SyncStore.applyBatch, copying each field
 * unchanged, and refuses to build any batch whose cursor is not a decimal integer.
 */
package com.meldelor.sdk.core.sync

/**
 * 解析后的一批同步结果。
 *
 * 由 [from] 把 [ParsedSyncResponse] 原样包成一批；引擎把整批交给 [SyncStore.applyBatch] 落库。
 *
 * [nextBatch] 必须能解析为十进制整数，否则构造期即抛 [IllegalArgumentException]，
 * 防止非法游标被写入：任何能构造出 SyncBatch 的调用方（含测试）都拿到合法游标。
 */
data class SyncBatch(
    val nextBatch: String,
    val events: List<SyncEvent>,
    val quotasByCharacter: Map<String, QuotaSnapshot>,
    val roomIds: Set<String>,
    val roomMeta: Map<String, SyncRoomMeta> = emptyMap(),
    /** 广告每日剩余额度（可选）；未提供时为 null。 */
    val adGrantsRemainingToday: Int? = null,
) {
    init {
        // toLongOrNull rejects text like "1.5" or numbers beyond Long range, so such cursors
        // throw.
        require(nextBatch.toLongOrNull() != null) {
            "SyncBatch.nextBatch 必须是合法十进制整数游标，收到：'$nextBatch'" +
                "（非法游标会触发全量重放）"
        }
    }

    /**
     * from calls the constructor, so a parsed response with a bad cursor throws as well.
     */
    companion object {
        /** 解析结果 → 整批（字段一一对应，无二次加工）。 */
        fun from(parsed: ParsedSyncResponse): SyncBatch = SyncBatch(
            nextBatch = parsed.nextBatch,
            events = parsed.events,
            quotasByCharacter = parsed.quotasByCharacter,
            roomIds = parsed.roomIds,
            roomMeta = parsed.roomMeta,
            adGrantsRemainingToday = parsed.adGrantsRemainingToday,
        )
    }
}
