/*
 * Holds a parsed drama.list card: an optional heading plus the drama rows that survived parsing.
 */
package com.meldelor.sdk.characters.chat

data class DramaListCardModel(
    val title: String?,
    val items: List<DramaListCardItem>,
)
