package com.meldelor.sdk.core.sync

/**
 * Bounded set of recently seen push hint ids, used by [SyncEngine.ensureSyncAlive] to drop
 * repeats. The oldest id is forgotten once more than [maxEntries] are held.
 */
internal class RecentHints(private val maxEntries: Int = DEFAULT_MAX_ENTRIES) {

    private val seen = object : LinkedHashMap<String, Unit>(16, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>): Boolean =
            size > maxEntries
    }

    /** True the first time [hintId] is seen, false for a repeat. */
    fun admit(hintId: String): Boolean = synchronized(seen) {
        seen.put(hintId, Unit) == null
    }

    private companion object {
        const val DEFAULT_MAX_ENTRIES = 64
    }
}
