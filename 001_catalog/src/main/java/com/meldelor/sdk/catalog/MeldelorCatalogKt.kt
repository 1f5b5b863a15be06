/*
 * Turns an episode index and episode count into a short localized position label, choosing between
 * a finale label and a numbered one.
 */
@file:JvmName("MeldelorCatalogKt")

package com.meldelor.sdk.catalog

import java.util.Locale

/**
 * Builds a human-readable label for an episode's position within its
 * drama: a finale label when it is the last episode, otherwise an
 * "Episode N" label. Returns an empty string when the episode index is
 * unknown (null or ≤ 0). Uses the language of [locale]; unsupported
 * languages fall back to English.
 */
fun episodeLabel(epIndex: Int?, totalEpisodes: Int?, locale: Locale = Locale.getDefault()): String =
    episodeLabelFor(epIndex, totalEpisodes, locale.language)

/**
 * Takes a bare language code instead of a Locale. An index above the count is not a finale, so 12
 * of 10 gives "Episode 12" in English.
 */
fun episodeLabelFor(epIndex: Int?, totalEpisodes: Int?, language: String): String {
    if (epIndex == null || epIndex <= 0) return ""
    if (totalEpisodes != null && totalEpisodes > 0 && epIndex == totalEpisodes) {
        return finaleLabel(language)
    }
    return nthEpisodeLabel(epIndex, language)
}

private fun nthEpisodeLabel(epIndex: Int, language: String): String = when (language) {
    "pt" -> "Episódio $epIndex"
    "es" -> "Episodio $epIndex"
    "zh" -> "第 $epIndex 集"
    "vi" -> "Tập $epIndex"
    "ko" -> "$epIndex 화"
    "ja" -> "第 $epIndex 話"
    "th" -> "ตอนที่ $epIndex"
    else -> "Episode $epIndex"
}

/**
 * Both "id" and "in" match Indonesian, since Java can report it as "in"; the numbered label has no
 * Indonesian case and uses English.
 */
private fun finaleLabel(language: String): String = when (language) {
    "pt" -> "Final"
    "es" -> "Final"
    "zh" -> "大结局"
    "vi" -> "Tập cuối"
    "id", "in" -> "Episode terakhir"
    "ko" -> "최종화"
    "ja" -> "最終話"
    "th" -> "ตอนจบ"
    else -> "Finale"
}
