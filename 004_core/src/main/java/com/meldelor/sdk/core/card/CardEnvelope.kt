/*
 * Carries one card's type key, fallback body text and optional extra payload values.
 */
package com.meldelor.sdk.core.card

data class CardEnvelope(
    val cardType: String,
    val body: String,
    val payload: Map<String, Any?> = emptyMap()
)
