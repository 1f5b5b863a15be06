/*
 * Immutable value holding a chip's id, text and sendText, compared by value.
 */
package com.meldelor.sdk.characters.chat

data class ChatSuggestedChip(
    val id: String,
    val text: String,
    val sendText: String
)
