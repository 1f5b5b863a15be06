/*
 * Guards sync writes against a cache clear by pairing an epoch counter with the epoch seen when a
 * run loads its cursor. loadCursor records that epoch, bumpEpoch advances the counter, and
 * applyBatch forwards to the delegate only while the two still match, so a run must call
 * loadCursor before applyBatch.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.SyncBatch
import com.meldelor.sdk.core.sync.SyncStore
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a [SyncStore] so that a sync run which loaded its cursor before the latest [bumpEpoch]
 * (a cache clear) drops its batch instead of writing stale characters and messages back.
 *
 * The epoch is captured when the cursor is loaded, the first delegate call of a run. A run whose
 * cursor loads after the clear sees the new epoch, so its batch is applied.
 */
internal class CacheClearGuardSyncStore(private val delegate: SyncStore) : SyncStore {

    private val epoch = AtomicLong(0)

    /**
     * Written by loadCursor and read by applyBatch; it holds the epoch seen by the most recent
     * cursor load, shared by every run through this instance.
     */
    @Volatile
    private var epochAtRequest: Long = 0

    fun bumpEpoch() {
        epoch.incrementAndGet()
    }

    override fun loadCursor(userKey: String): String {
        // Read before the cursor, so a clear during the read leaves this run on the old epoch.
        val seen = epoch.get()
        val cursor = delegate.loadCursor(userKey)
        epochAtRequest = seen
        return cursor
    }

    override fun applyBatch(userKey: String, batch: SyncBatch) {
        // The epoch moved since this run loaded its cursor: the batch predates the clear, drop it.
        if (epoch.get() != epochAtRequest) return
        delegate.applyBatch(userKey, batch)
    }

    override fun knownRoomIds(userKey: String): Set<String> = delegate.knownRoomIds(userKey)
}
