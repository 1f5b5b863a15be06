/*
 * Wraps a CharacterSummary with detail-screen fields, and id, name and avatarUrl always read
 * through to that summary. from() seeds portrait, about, liked state and like count from the
 * summary. It leaves headline, tags, featured series and favorite fields at their defaults.
 */
package com.meldelor.sdk.characters

data class CharacterDetail(
    val summary: CharacterSummary,
    val portraitUrl: String = "",
    val roleBadge: String = "",
    val fansLabel: String = "",
    val headline: String = "",
    val subheadline: String = "",
    val about: String = "",
    val tags: List<String> = emptyList(),
    val featuredSeries: List<CharacterFeaturedSeries> = emptyList(),
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
    val likeCount: Int = 0,
    val favoriteCount: Int = 0,
) {
    val id: String get() = summary.id
    val name: String get() = summary.name
    val avatarUrl: String? get() = summary.avatarUrl

    companion object {
        /**
         * Exposes from to Java callers as a static method.
         */
        @JvmStatic
        fun from(summary: CharacterSummary): CharacterDetail =
            CharacterDetail(
                summary = summary,
                portraitUrl = summary.portraitUrl,
                about = summary.about,
                isLiked = summary.isLiked,
                likeCount = summary.likeCount,
            )
    }
}
