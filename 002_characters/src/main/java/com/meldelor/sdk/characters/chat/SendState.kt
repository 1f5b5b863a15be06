package com.meldelor.sdk.characters.chat

// ────────────────────────────────────────────────────────────────────────────────────
// Local outbox
// ────────────────────────────────────────────────────────────────────────────────────

public enum class SendState { SENDING, FAILED, SENT }
