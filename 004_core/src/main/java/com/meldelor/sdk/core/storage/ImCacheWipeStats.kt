package com.meldelor.sdk.core.storage

/**
 * Result of an IM cache wipe.
 */
public data class ImCacheWipeStats(
    /** Server-confirmed (`local_status = 'synced'`) event rows deleted from Room. */
    val syncedEventsCleared: Int,
    /** Room rows deleted. */
    val roomsCleared: Int,
    /** Payload-cache entries deleted from the cache DB. */
    val payloadEntriesCleared: Int,
    /**
     * Non-synced rows left untouched because they are user-authored content not yet confirmed by
     * the server. Counted after the wipe.
     */
    val pendingSendsPreserved: Int
)
