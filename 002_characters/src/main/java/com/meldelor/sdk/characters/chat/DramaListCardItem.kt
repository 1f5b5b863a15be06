package com.meldelor.sdk.characters.chat

/**
 * One drama row inside a [DramaListCardModel].
 */
data class DramaListCardItem(
    val dramaId: String,
    val title: String,
    val coverUrl: String?,
    val episodeCount: Int?,
)
