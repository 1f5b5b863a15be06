/*
 * Holds one entry with an id, display text, text to send and an optional icon, which defaults to
 * null.
 */
package com.meldelor.sdk.core.sync

data class QuickMenuItem(
    val id: String,
    val display: String,
    val sendText: String,
    val icon: String? = null
)
