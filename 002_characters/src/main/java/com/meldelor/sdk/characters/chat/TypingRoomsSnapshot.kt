/*
 * Wraps a set of room ids as an expiring snapshot, where value simply returns roomIds.
 */
package com.meldelor.sdk.characters.chat

/** Snapshot of the set of rooms where someone is currently typing. */
public data class TypingRoomsSnapshot(
    public val roomIds: Set<String>,
    override val expiresAtMs: Long?,
) : ExpiringSnapshot<Set<String>> {
    override val value: Set<String>
        get() = roomIds

    public companion object {
        /**
         * Shared default with no rooms and a null expiry.
         */
        public val NONE: TypingRoomsSnapshot = TypingRoomsSnapshot(emptySet(), null)
    }
}
