package com.meldelor.sdk.characters.chat

/**
 * A discovery batch: an optional title and a row of compact character cards, in
 * payload order.
 */
data class CharacterListCardModel(
    val title: String?,
    val cards: List<HubDiscoveryCard>,
)
