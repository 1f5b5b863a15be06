package com.meldelor.sdk.core.sync

import kotlin.random.Random

/** Exponential backoff: 1s → 2s → 4s → 8s → 16s → 30s (cap), ±20% jitter. */
class SyncBackoff(
    private val baseMs: Long = SyncConstants.BACKOFF_BASE_MS,
    private val maxMs: Long = SyncConstants.BACKOFF_MAX_MS,
    private val jitterRatio: Double = 0.2,
    private val random: Random = Random.Default,
) {
    private val lock = Any()
    private var attempt = 0

    fun reset() {
        synchronized(lock) { attempt = 0 }
    }

    fun currentAttempt(): Int = synchronized(lock) { attempt }

    fun nextDelayMs(): Long {
        return synchronized(lock) {
            val raw = baseDelayForAttempt(attempt)
            // The counter advances after the delay is computed, so the first call uses baseMs.
            attempt++
            applyJitter(raw)
        }
    }

    /** Deterministic base (without jitter) for the given attempt index. */
    fun baseDelayForAttempt(attemptIndex: Int): Long =
        (baseMs * growthFactor(attemptIndex)).coerceAtMost(maxMs)

    /**
     * From attempt 30 on, dividing by baseMs keeps baseMs * factor from overflowing before the
     * maxMs cap.
     */
    private fun growthFactor(a: Int): Long =
        if (a >= 30) Long.MAX_VALUE / baseMs.coerceAtLeast(1L) else (1L shl a)

    private fun applyJitter(raw: Long): Long {
        if (jitterRatio <= 0.0) return raw
        val span = raw.toDouble() * jitterRatio
        // delta falls in [-span, span), so attempt 0 yields 800–1200 ms.
        val delta = (random.nextDouble() * 2.0 - 1.0) * span
        return (raw + delta).toLong().coerceAtLeast(0L)
    }
}
