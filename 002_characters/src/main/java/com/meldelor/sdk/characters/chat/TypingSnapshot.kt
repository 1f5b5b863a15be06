/*
 * Wraps one typing indicator as an expiring snapshot, where value simply returns indicator.
 */
package com.meldelor.sdk.characters.chat

/** Snapshot of a typing indicator, with an optional expiry time. */
public data class TypingSnapshot(
    public val indicator: TypingIndicator,
    override val expiresAtMs: Long?,
) : ExpiringSnapshot<TypingIndicator> {
    override val value: TypingIndicator
        get() = indicator

    public companion object {
        /**
         * Shared default pairing TypingIndicator.NONE with a null expiry.
         */
        public val NONE: TypingSnapshot = TypingSnapshot(TypingIndicator.NONE, null)
    }
}
