package com.meldelor.sdk.core.sync

/**
 * Implement this to persist sync state into your own storage.
 */
interface SyncStore {
    /**
     * Must return a non-null String, kept separately for each userKey.
     */
    fun loadCursor(userKey: String): String
    fun applyBatch(userKey: String, batch: SyncBatch)
    fun knownRoomIds(userKey: String): Set<String>
}
