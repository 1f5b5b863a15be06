package com.meldelor.sdk.characters.chat

/** A quick-menu entry: its display label and the text it sends. */
data class ChatQuickMenuItem(
    val id: String,
    val display: String,
    val sendText: String,
    val icon: String? = null,
)
