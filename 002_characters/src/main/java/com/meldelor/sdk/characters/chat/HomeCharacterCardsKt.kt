/*
 * Gives Java callers a static HomeCharacterCardsKt.seriesLabelsOf.
 */
@file:JvmName("HomeCharacterCardsKt")

package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.FeaturedSeries
import java.util.Locale

/**
 * Builds one chip label per featured series: the bare title when the episode
 * count isn't positive, otherwise the title with an episode-count suffix
 * (`集` when [Locale.getLanguage] is `zh`, `EP` otherwise).
 */
public fun seriesLabelsOf(series: List<FeaturedSeries>, locale: Locale = Locale.getDefault()): List<String> =
    series.map { s ->
        when {
            // This branch comes first, so a zero or negative count gives the bare title even in a
            // zh locale.
            s.totalEpisodes <= 0 -> s.title
            // For example, title A with 12 episodes under zh becomes "A · 12 集".
            locale.language == "zh" -> "${s.title} · ${s.totalEpisodes} 集"
            else -> "${s.title} · ${s.totalEpisodes} EP"
        }
    }
