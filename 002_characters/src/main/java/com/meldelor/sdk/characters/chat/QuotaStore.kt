/*
 * Caches each character's free-message quota and one global ad-grant counter as state flows, and
 * settles conflicts between local writes and sync snapshots. Each local write takes a number from
 * one shared increasing counter and records it, either per character or for the ad-grant counter.
 * A sync caller reads authorityWatermark() before its request and passes that value to
 * applySyncSnapshot, which drops any entry written locally after that point. Observers read
 * through the flows, while snapshot returns the current value synchronously.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.QuotaSnapshot
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

/**
 * Per-character free-message quota cache + global daily-ad-grant budget.
 *
 * Every local write bumps a shared counter, so a sync snapshot taken before
 * a newer local write cannot overwrite that write.
 */
internal class QuotaStore {
    /**
     * Each update replaces the whole map rather than mutating it, so collectors receive complete
     * maps keyed by character id.
     */
    private val state = MutableStateFlow<Map<String, ChatQuota>>(emptyMap())

    /**
     * Global ad grants remaining today. `null` = not yet known.
     */
    private val adGrantsRemaining = MutableStateFlow<Int?>(null)
    /**
     * Increasing sequence shared by all local writes; its current value is the watermark.
     */
    private val localWrites = AtomicLong(0)
    /**
     * Sequence number of each character's latest local update; characters never written locally
     * count as 0, so they accept any snapshot.
     */
    private val lastLocalWriteByCharacter = ConcurrentHashMap<String, Long>()
    /**
     * Volatile so that applySyncSnapshot sees the value written by markAdGrantsWritten on another
     * thread.
     */
    @Volatile
    private var lastLocalWriteForAdGrants: Long = 0

    /** Reactive feed for one character. Emits nothing until the first update. */
    fun observe(characterId: String): Flow<ChatQuota> =
        state.map { it[characterId] }.mapNotNull { quota -> quota }.distinctUntilChanged()

    /**
     * Reactive feed for the global ad-grant budget. Emits `null` until the
     * counter is first seeded.
     */
    fun observeAdGrantsRemainingToday(): Flow<Int?> = adGrantsRemaining

    /** Newest local quota write seen by this cache. A sync response that
     *  began before this watermark cannot overwrite quota. */
    fun authorityWatermark(): Long = localWrites.get()

    /**
     * Overwrite the ad-grant counter. No-op when the input is null, leaving
     * the cached value intact.
     */
    fun updateAdGrantsRemainingToday(remaining: Int?) {
        if (remaining == null) return
        markAdGrantsWritten()
        adGrantsRemaining.value = remaining
    }

    /**
     * Optimistically decrement the cached global ad-grant counter.
     *
     * No-op when the counter is currently null (no prior baseline) or 0
     * (already exhausted).
     */
    fun decrementAdGrantsRemainingToday() {
        // For example, 3 becomes 2 and a new write number is recorded, while null or 0 stays
        // unchanged and no write is recorded. The number is taken before the new value is
        // published; a retried update only takes another.
        adGrantsRemaining.update { current ->
            if (current == null || current <= 0) {
                current
            } else {
                markAdGrantsWritten()
                current - 1
            }
        }
    }

    /** Synchronous read of the cached quota for one character. */
    fun snapshot(characterId: String): ChatQuota? = state.value[characterId]

    /**
     * Overwrite the cached entry for a character. Always replaces.
     */
    fun update(characterId: String, remaining: Int, unlimited: Boolean) {
        // The sequence is recorded before publishing, so a snapshot whose watermark is below this
        // number skips this character even while the value is being published.
        lastLocalWriteByCharacter[characterId] = localWrites.incrementAndGet()
        state.update { it + (characterId to ChatQuota(characterId, remaining, unlimited)) }
    }

    /**
     * Publish only quotas/ad-grant count whose last local write is not newer
     * than [watermark].
     */
    fun applySyncSnapshot(
        watermark: Long,
        quotasByCharacter: Map<String, QuotaSnapshot>,
        adGrantsRemainingToday: Int?,
    ) {
        // Example: with watermark 5, a character last written locally at 7 is skipped, while one
        // written at 5, or never written, is applied.
        val fresh = quotasByCharacter.filterKeys { characterId ->
            (lastLocalWriteByCharacter[characterId] ?: 0L) <= watermark
        }
        if (fresh.isNotEmpty()) {
            state.update { current ->
                current + fresh.mapValues { (characterId, quota) ->
                    ChatQuota(characterId, quota.remaining, quota.unlimited)
                }
            }
        }
        // A null count leaves the cached value, and the global counter uses the same watermark
        // rule as the characters.
        if (adGrantsRemainingToday != null && lastLocalWriteForAdGrants <= watermark) {
            adGrantsRemaining.value = adGrantsRemainingToday
        }
    }

    private fun markAdGrantsWritten() {
        lastLocalWriteForAdGrants = localWrites.incrementAndGet()
    }
}
