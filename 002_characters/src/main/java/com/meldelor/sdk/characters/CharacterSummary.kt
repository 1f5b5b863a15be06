package com.meldelor.sdk.characters

/**
 * A character as shown in a list. `portraitUrl` and `about` default to empty,
 * counts to 0, and [isLiked] to false.
 */
data class CharacterSummary @JvmOverloads constructor(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val portraitUrl: String = "",
    val about: String = "",
    val likeCount: Int = 0,
    val isLiked: Boolean = false,
    val roleType: String? = null,
    val favoriteCount: Int = 0,
    val featuredSeries: List<FeaturedSeries> = emptyList(),
)
