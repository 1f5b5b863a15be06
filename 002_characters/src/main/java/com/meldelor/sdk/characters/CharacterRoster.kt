/*
 * The default RosterSource: the whole character roster, fetched through HttpRosterApi on the
 * runtime's standard client and kept in memory until clear(). Concurrent loads share one request;
 * a load that was in flight when clear() ran does not put its list back.
 */
package com.meldelor.sdk.characters

import com.meldelor.sdk.core.Meldelor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public object CharacterRoster : RosterSource {

    private val lock = Any()
    private val loading = Mutex()
    private var cached: List<CharacterSummary>? = null
    private var epoch = 0

    /** The cached roster, or a fresh one when [forceRefresh] is set or nothing is cached. */
    override suspend fun roster(forceRefresh: Boolean): List<CharacterSummary> {
        if (!forceRefresh) synchronized(lock) { cached }?.let { return it }
        return loading.withLock {
            val startedAt = synchronized(lock) {
                if (!forceRefresh) cached?.let { return@withLock it }
                epoch
            }
            val rt = Meldelor.runtime
            val fresh = withContext(Dispatchers.IO) {
                HttpRosterApi(rt.httpClients.standard, rt.config.normalizedBaseUrl).list()
            }
            synchronized(lock) { if (epoch == startedAt) cached = fresh }
            fresh
        }
    }

    /** Drops the cached roster. */
    @JvmStatic
    public fun clear() {
        synchronized(lock) {
            cached = null
            epoch++
        }
    }

    /** Puts a settled like into the cached entry, so the next [roster] shows it. */
    @JvmStatic
    public fun applyLike(characterId: String, liked: Boolean, likeCount: Int) {
        synchronized(lock) {
            cached = cached?.map { if (it.id == characterId) it.copy(isLiked = liked, likeCount = likeCount) else it }
        }
    }
}
