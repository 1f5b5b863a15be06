/*
 * Trims stored room events and payload cache rows through the DAOs of the two databases it wraps.
 * Event trimming works per room, and trimAllRoomEvents sums it over a user's room ids. Payload
 * upkeep has two parts: deletion by expiry time and an LRU cap per (user, scope) pair, each
 * returning the number of rows removed.
 */
package com.meldelor.sdk.core.storage

/**
 * SQLite 缓存清理：按房间裁剪已同步事件，清理 payload 缓存。
 */
internal class CacheMaintenance(
    private val core: CoreDatabase,
    private val cache: CacheDatabase,
) {
    private val events = core.events()
    private val rooms = core.rooms()
    private val payload = cache.payloadCache()

    /** 清理一个房间的旧消息，保留最近 [keepPerRoom] 条。返回清理条数。 */
    fun trimRoomEvents(
        userKey: String,
        roomId: String,
        keepPerRoom: Int,
    ): Int {
        require(keepPerRoom >= 0) { "keepPerRoom 不能为负：$keepPerRoom" }
        // keepPerRoom 为 0 时不取阈值，不删除事件。
        val keepLastOffset = (keepPerRoom - 1).coerceAtLeast(0)
        // For keepPerRoom 3 the offset is 2, so thresholdOrder is queried with offset 2. A value
        // of 0 skips both the query and the deletion.
        val threshold = if (keepPerRoom == 0) null else events.thresholdOrder(userKey, roomId, keepLastOffset)
        val deleted = threshold?.let { events.deleteSyncedBelow(userKey, roomId, it) } ?: 0
        // Runs even when nothing was deleted, so the room's earliest kept order is always reset to
        // the current minimum.
        rooms.setEarliestKeptOrder(userKey, roomId, events.minOrder(userKey, roomId))
        return deleted
    }

    /** 对该用户的所有房间逐一清理，返回清理总条数。 */
    fun trimAllRoomEvents(
        userKey: String,
        keepPerRoom: Int,
    ): Int {
        var total = 0
        rooms.roomIds(userKey).forEach { roomId ->
            total += trimRoomEvents(userKey, roomId, keepPerRoom)
        }
        return total
    }

    /** 删除过期的 payload cache 条目，返回删除条数。 */
    fun purgeExpiredPayloads(now: Long): Int = payload.deleteExpired(now)

    /** 按 LRU 剪裁每个 (user, scope) 的 payload cache 条目，返回删除条数。 */
    fun enforcePayloadLru(maxPerScope: Int): Int {
        require(maxPerScope >= 0) { "maxPerScope 不能为负：$maxPerScope" }
        var total = 0
        payload.scopes().forEach { info ->
            total += payload.trimScopeToLru(info.userKey, info.scope, maxPerScope)
        }
        return total
    }
}
