package com.meldelor.sdk.characters.chat

/**
 * Conversion UI mode for the chat.
 */
enum class ChatConversionMode {
    /** Don't show any conversion nudge */
    HIDDEN,
    /** Show recharge nudge */
    RECHARGE,
    /** Show daily limit message */
    DAILY_LIMIT
}
