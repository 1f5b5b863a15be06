package com.meldelor.sdk.catalog

/**
 * Typed view model for a `drama.episode` card, built by the renderer
 * [MeldelorCatalog] registers.
 */
data class DramaEpisodeCardModel(
    val dramaId: String,
    val episodeId: String,
    val title: String,
    val coverUrl: String = "",
    /** Rating; `null` means "no rating to show". */
    val rating: Double? = null,
    /** Pre-formatted vote-count label shown next to the rating. */
    val ratingCountLabel: String? = null,
    /** Position of this episode within its drama; `null` when
     *  the card carries no positive index. */
    val epIndex: Int? = null,
    val totalEpisodes: Int? = null,
)
