/*
 * Closed set of send results: delivered with event id and stream order, character quota exhausted,
 * read-only room, or failure carrying its transaction id and cause.
 */
package com.meldelor.sdk.characters.chat

public sealed interface SendOutcome {
    public data class Sent(
        val eventId: String,
        val streamOrder: Long,
        val txnId: String,
    ) : SendOutcome

    public data class QuotaExhausted(val characterId: String) : SendOutcome

    public data class ReadOnlyRoom(val roomId: String) : SendOutcome

    public data class Failed(
        val txnId: String,
        val error: Throwable,
    ) : SendOutcome
}
