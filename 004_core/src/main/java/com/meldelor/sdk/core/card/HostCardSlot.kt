/*
 * Bundles what a host needs to create and bind the view for one card, including its derived
 * viewType.
 */
package com.meldelor.sdk.core.card

data class HostCardSlot(
    val cardType: String,
    val viewType: Int,
    val factory: CardViewFactory,
    val card: CardEnvelope
)
