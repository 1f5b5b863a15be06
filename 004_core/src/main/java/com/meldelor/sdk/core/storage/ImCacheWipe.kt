package com.meldelor.sdk.core.storage

/**
 * Purges the re-syncable IM cache (synced rows only). Non-synced (sending/failed) rows are left
 * untouched; their count is reported in [ImCacheWipeStats.pendingSendsPreserved].
 */
public object ImCacheWipe {
    /**
     * @param core the Room `:core` db (events / rooms / sync_cursors).
     * @param cache the cache db, or null (the payload_cache wipe is then skipped; the Room wipes
     *   still proceed).
     */
    public fun wipe(core: CoreDatabase, cache: CacheDatabase?): ImCacheWipeStats {
        // These are vars because they are assigned inside the transaction lambda.
        var events = 0
        var rooms = 0
        // All three deletes commit or roll back together, so cursors are never cleared while
        // events or rooms survive, or the other way round.
        core.runInTransaction {
            events = core.events().deleteAllSynced()
            rooms = core.rooms().deleteAllRooms()
            // Clears the sync cursors of all users.
            core.syncCursors().deleteAll()
        }
        // This runs after the Room transaction has committed, so a failure here does not undo the
        // Room deletes.
        val payload = cache?.payloadCache()?.deleteAll() ?: 0
        // Pending (non-synced) sends are left in place; report how many remain.
        return ImCacheWipeStats(events, rooms, payload, core.events().countPendingAllUsers())
    }
}
