package com.meldelor.sdk.characters

/** Minimal featured-series descriptor: the series title plus its total episode count. */
public data class FeaturedSeries(
    val title: String,
    val totalEpisodes: Int,
)
