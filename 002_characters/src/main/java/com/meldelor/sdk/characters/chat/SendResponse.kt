package com.meldelor.sdk.characters.chat

// ────────────────────────────────────────────────────────────────────────────────────
// Outbound outcome
// ────────────────────────────────────────────────────────────────────────────────────

public data class SendResponse(
    val eventId: String,
    val streamOrder: Long,
    val txnId: String,
    val accepted: Boolean,
)
