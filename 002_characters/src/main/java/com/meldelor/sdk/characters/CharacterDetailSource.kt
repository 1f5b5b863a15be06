/*
 * Suspending data boundary that fetches a character's detail and sets its liked or favorited
 * state, each update returning a CharacterReaction.
 */
package com.meldelor.sdk.characters

/** Data boundary for loading character details and updating reactions. */
interface CharacterDetailSource {
    suspend fun detail(characterId: String): CharacterDetail
    suspend fun setLiked(characterId: String, liked: Boolean): CharacterReaction
    suspend fun setFavorited(characterId: String, favorited: Boolean): CharacterReaction
}
