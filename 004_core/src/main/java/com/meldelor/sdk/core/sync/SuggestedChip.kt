package com.meldelor.sdk.core.sync

/**
 * The displayed text and the dispatched text may differ.
 */
data class SuggestedChip(
    /** Chip ID. */
    val id: String,
    val text: String, // texto visible en el pill
    val sendText: String // texto que se despacha como mensaje al enviar
)
