package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterSummary

/**
 * One character card on the home screen: the character portrait + name + like/favorite
 * counts, plus the [CharacterSummary] needed to start a chat.
 */
public data class HomeCharacterCard(
    val characterId: String,
    val name: String,
    val imageUrl: String,
    val likeCount: Int,
    val favoriteCount: Int,
    /** Full summary the card was built from. */
    val summary: CharacterSummary,
    /** Display label for the character's role type, or null when there is none. */
    val roleTypeLabel: String? = null,
    /** Character avatar URL, if any. */
    val avatarUrl: String? = null,
    /** One-line character description; empty when absent. */
    val about: String = "",
    /** Compact display forms of [likeCount] and [favoriteCount]. */
    val likeCountLabel: String = "",
    val favoriteCountLabel: String = "",
    /** The character's featured series, each with an episode-count suffix where known. */
    val seriesLabels: List<String> = emptyList(),
)
