/*
 * The host supplies this callback to open an episode from a card.
 */
package com.meldelor.sdk.characters

import com.meldelor.sdk.core.card.CardEnvelope

/**
 * Opens a drama episode for the given card; implemented by the host.
 */
fun interface DramaEpisodeOpener {
    fun onOpen(card: CardEnvelope)
}
