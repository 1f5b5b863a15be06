/*
 * Builds a display model from one card; if it throws, the registry shows the body text instead.
 */
package com.meldelor.sdk.core.card

fun interface CardRenderer {
    fun render(card: CardEnvelope): Any
}
