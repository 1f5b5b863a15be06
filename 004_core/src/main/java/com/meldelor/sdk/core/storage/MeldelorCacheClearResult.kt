/*
 * Reports what a cache clear removed and how many pending sends it kept.
 */
package com.meldelor.sdk.core.storage

data class MeldelorCacheClearResult(
    val imSyncedEventsCleared: Int,
    val imRoomsCleared: Int,
    val payloadCacheEntriesCleared: Int,
    val configSnapshotCleared: Boolean,
    val rosterCleared: Boolean,
    val pendingSendsPreserved: Int,
) {
    /**
     * Adds only the three counts; the two flags and pendingSendsPreserved are left out.
     */
    val totalEntriesCleared: Int
        get() = imSyncedEventsCleared + imRoomsCleared + payloadCacheEntriesCleared
}
