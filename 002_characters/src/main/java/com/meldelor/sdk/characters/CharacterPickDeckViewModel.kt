/*
 * Builds a deck of character cards from a fixed list of summaries, creating one detail view model
 * per position on first request and caching it. Every card shares the deck's source, dispatcher
 * and supervised scope, so closing the deck clears the cache and cancels all card coroutines at
 * once.
 */
package com.meldelor.sdk.characters

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Deck of character cards: [cardAt] lazily creates a [CharacterDetailViewModel]
 * per position, seeded with [CharacterDetail.from] of the list entry. Detail
 * VMs are retained until [close].
 */
class CharacterPickDeckViewModel @JvmOverloads constructor(
    private val characters: List<CharacterSummary>,
    private val source: CharacterDetailSource = CharacterDetails,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : AutoCloseable {

    /**
     * Owned scope so [close] cancels in-flight card work. A supervisor job, so
     * one failing child doesn't cancel its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)

    /**
     * Keyed by list position, and filled only for positions requested through cardAt, so it may
     * hold fewer entries than count.
     */
    private val cards = mutableMapOf<Int, CharacterDetailViewModel>()

    /** Number of cards — fixed at construction. */
    val count: Int get() = characters.size

    /**
     * The detail VM backing the card at [position], created on first access;
     * null out of range. Stable identity per position.
     */
    fun cardAt(position: Int): CharacterDetailViewModel? {
        // Negative or too-large positions return null without touching the cache; with three
        // summaries, position 3 yields null.
        val summary = characters.getOrNull(position) ?: return null
        return cards.getOrPut(position) {
            CharacterDetailViewModel(
                characterId = summary.id,
                seed = summary,
                source = source,
                mainDispatcher = mainDispatcher,
                parentScope = scope,
                prefetched = CharacterDetail.from(summary),
            )
        }
    }

    /** Drops the cached cards and cancels the deck-owned scope. */
    override fun close() {
        cards.clear()
        // The card view models get this scope, so their launched work stops here too.
        scope.cancel()
    }
}
