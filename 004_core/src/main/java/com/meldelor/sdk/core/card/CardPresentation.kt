/*
 * Result of presenting a card: a renderer-built model, the raw body text as a fallback, or a slot
 * for a host-supplied Android view.
 */
package com.meldelor.sdk.core.card

sealed class CardPresentation {

    data class Rendered(
        val cardType: String,
        val model: Any
    ) : CardPresentation()

    data class BodyText(
        val cardType: String,
        val text: String
    ) : CardPresentation()
    data class HostView(
        val slot: HostCardSlot
    ) : CardPresentation()
}
