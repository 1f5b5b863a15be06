/*
 * Loads a character's detail and sets like or favorite state, returning the resulting reaction.
 */
package com.meldelor.sdk.characters

interface CharacterDetailApi {
    fun detail(characterId: String): CharacterDetail

    fun setLiked(characterId: String, liked: Boolean): CharacterReaction

    fun setFavorited(characterId: String, favorited: Boolean): CharacterReaction
}
