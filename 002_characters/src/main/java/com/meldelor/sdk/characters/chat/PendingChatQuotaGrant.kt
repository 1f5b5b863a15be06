/*
 * Holds one recorded, not-yet-delivered quota grant with its recording time and attempt count, and
 * decides whether it has expired by comparing its age against a clock supplied by the caller.
 */
package com.meldelor.sdk.characters.chat

/**
 * One unapplied quota grant: a positive character-scoped bonus that has not yet been
 * delivered. [hostToken] is the linkage key; [characterId] identifies the scope; [amount] is
 * the magnitude; [source] records why it was granted.
 */
data class PendingChatQuotaGrant(
    val hostToken: String,
    val characterId: String,
    val amount: Int,
    val source: QuotaGrantSource,
    /** Epoch millis when the grant was recorded; drives TTL expiry. */
    val recordedAtMs: Long,
    /** Delivery attempts made so far. */
    val attempts: Int = 0,
) {
    /** True once the grant is older than [ttlMs] (default 7 days) as of [nowMs]. */
    fun isExpired(nowMs: Long, ttlMs: Long = PENDING_GRANT_TTL_MS): Boolean {
        // Example: with recordedAtMs 1,000 and nowMs 604,801,000, the age is exactly the default
        // TTL, and the inclusive bound already counts that as expired.
        val age = nowMs - recordedAtMs
        return age < 0 || age >= ttlMs // a future timestamp (clock skew) counts as expired
    }
}
