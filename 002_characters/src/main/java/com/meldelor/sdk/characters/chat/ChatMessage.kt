package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.card.CardEnvelope

/** A single message in a chat. */
data class ChatMessage(
    val eventId: String,
    val roomId: String,
    val sender: String,
    val fromMe: Boolean,
    val type: String,
    val body: String,
    val streamOrder: Long,
    val timestampMs: Long,
    val txnId: String?,
    val status: MessageStatus,
    val card: CardEnvelope?,
    val kind: MessageKind = MessageKind.TEXT,
    val image: ChatImage? = null,
)
