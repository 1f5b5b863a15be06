/*
 * Forwards character detail loading and the Like and Favorite toggles to a CharacterDetailApi,
 * each inside withContext(Dispatchers.IO). The client is resolved again on every call, so a set
 * apiOverride applies from the next request on; otherwise each call builds a fresh HTTP client.
 */
package com.meldelor.sdk.characters

import com.meldelor.sdk.core.Meldelor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Namespace entry point for the character-detail view slice, acting as the
 * singleton [CharacterDetailSource]:
 *
 * ```
 * CharacterDetails.detail(characterId)
 * CharacterDetails.setLiked(characterId, true)
 * CharacterDetails.setFavorited(characterId, true)
 * ```
 *
 * Every call runs on [Dispatchers.IO].
 *
 * [apiOverride] is a seam for swapping the HTTP client for another
 * [CharacterDetailApi]; when `null` the HTTP client is used.
 */
public object CharacterDetails : CharacterDetailSource {

    /**
     * Volatile makes a value written on one thread visible to calls that resolve the client on IO
     * worker threads.
     */
    @Volatile
    internal var apiOverride: CharacterDetailApi? = null

    override suspend fun detail(characterId: String): CharacterDetail =
        withContext(Dispatchers.IO) { api().detail(characterId) }

    /**
     * The returned CharacterReaction comes straight from the client; nothing here keeps reaction
     * state between calls.
     */
    override suspend fun setLiked(characterId: String, liked: Boolean): CharacterReaction =
        withContext(Dispatchers.IO) { api().setLiked(characterId, liked) }

    override suspend fun setFavorited(characterId: String, favorited: Boolean): CharacterReaction =
        withContext(Dispatchers.IO) { api().setFavorited(characterId, favorited) }

    /**
     * The override when set; otherwise a new HTTP client built from the shared
     * runtime's standard HTTP client and normalized base URL.
     */
    private fun api(): CharacterDetailApi =
        apiOverride ?: run {
            // The runtime is read on each call rather than cached, so the client uses the HTTP
            // client and base URL it holds at that moment.
            val rt = Meldelor.runtime
            HttpCharacterDetailApi(
                rt.httpClients.standard,
                rt.config.normalizedBaseUrl,
            )
        }
}
