package com.meldelor.sdk.characters

/**
 * A drama series featured on a character page, with the episode to open,
 * its cover, a tagline and a likes label.
 */
data class CharacterFeaturedSeries(
    val dramaId: String,
    val episodeId: String,
    val title: String,
    val coverUrl: String,
    val tagline: String,
    val likesLabel: String,
)
