/*
 * Wraps a granted quota with its requested and recorded grant sources, exposing the quota's fields
 * directly.
 */
package com.meldelor.sdk.characters.chat

/** A granted quota, with the source that was requested and the source it was recorded under. */
data class ChatQuotaGrant(
    val quota: ChatQuota,
    val requestedSource: QuotaGrantSource,
    val recordedSource: QuotaGrantSource,
) {
    val characterId: String get() = quota.characterId
    val remaining: Int get() = quota.remaining
    /**
     * Compares the two sources with equals, so any mismatch sets this.
     */
    val recordedUnderDifferentSource: Boolean get() = recordedSource != requestedSource
}
