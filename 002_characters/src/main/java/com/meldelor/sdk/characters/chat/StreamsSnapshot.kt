/*
 * Wraps the streaming-bubble list as an expiring snapshot whose value is exactly that list.
 */
package com.meldelor.sdk.characters.chat

/** Snapshot pairing the streaming-bubble list with its expiry time. */
data class StreamsSnapshot(
    val bubbles: List<AgentStreamingBubble>,
    override val expiresAtMs: Long?,
) : ExpiringSnapshot<List<AgentStreamingBubble>> {
    override val value: List<AgentStreamingBubble> get() = bubbles

    companion object {
        /**
         * Empty list with no expiry time.
         */
        val NONE: StreamsSnapshot = StreamsSnapshot(emptyList(), null)
    }
}
