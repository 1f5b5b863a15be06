package com.meldelor.sdk.characters.chat

/** A streaming agent turn shown as a chat bubble. */
data class AgentStreamingBubble(
    val turnId: String,
    val text: String,
    val createdAtMs: Long,
    val streamOrder: Long,
    /** The sender of the turn. */
    val sender: String,
)
