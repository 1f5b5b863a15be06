/*
 * Loads summaries from a roster source, CharacterRoster by default, and maps each one to a home
 * card in the same order. Each card keeps its source summary for starting a chat, and its display
 * labels come from shared helpers such as compactCountOf and seriesLabelsOf.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterRoster
import com.meldelor.sdk.characters.CharacterSummary
import com.meldelor.sdk.characters.RosterSource
import com.meldelor.sdk.characters.compactCountOf

/**
 * Shared home-screen character-card builder. Loads the character roster and
 * maps each [CharacterSummary] to a [HomeCharacterCard].
 */
public object HomeCharacterCards {
    /**
     * Load the home-card roster from [roster] and map it to cards.
     */
    @JvmStatic
    @JvmOverloads
    public suspend fun load(roster: RosterSource = CharacterRoster): List<HomeCharacterCard> =
        roster.roster().map { it.toHomeCard() }

    /**
     * Reports a chat click on [card] at [index] in its hosting row.
     */
    @JvmStatic
    public fun reportChatClick(card: HomeCharacterCard, index: Int) {
        // Only the character id and the row index reach analytics.
        CharacterAnalytics.homeCharacterChatClick(card.characterId, index)
    }

    /**
     * imageUrl uses the portrait, falls back to avatarUrl when the portrait is empty, and becomes
     * an empty string when both are missing.
     */
    private fun CharacterSummary.toHomeCard(): HomeCharacterCard = HomeCharacterCard(
        characterId = id,
        name = name,
        imageUrl = portraitUrl.ifEmpty { avatarUrl ?: "" },
        likeCount = likeCount,
        favoriteCount = favoriteCount,
        summary = this,
        roleTypeLabel = roleTypeLabelOf(roleType),
        avatarUrl = avatarUrl,
        about = about,
        likeCountLabel = compactCountOf(likeCount),
        favoriteCountLabel = compactCountOf(favoriteCount),
        seriesLabels = seriesLabelsOf(featuredSeries),
    )
}
