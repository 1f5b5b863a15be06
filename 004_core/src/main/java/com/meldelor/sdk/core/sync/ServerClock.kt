package com.meldelor.sdk.core.sync

import android.os.SystemClock

/**
 * ServerClock — converts server-relative time into monotonic device time.
 *
 * The clock works in two modes:
 *
 *  - **server-offset**: at least one `server_now` reading has been recorded, so an
 *    `offset` (in ms) is captured relative to the monotonic clock.
 *    `nowMs()` returns `monotonic + offset`, which keeps ticking monotonically
 *    even if the user moves the wall-clock time.
 *
 *  - **wall-clock fallback**: no reading has been recorded yet. Falls back to
 *    `System.currentTimeMillis()`. As soon as the first reading arrives, the
 *    offset takes over.
 *
 * The offset field is `@Volatile`; readers see either the previous or the new offset.
 */
class ServerClock(
    /** Fontes de tempo injetáveis; o default é o runtime real. */
    private val monotonicMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallMs: () -> Long = { System.currentTimeMillis() },
) {
    // A null offset means nowMs() falls back to the wall clock.
    @Volatile
    private var offsetMs: Long? = null

    /** True once at least one `server_now` reading has been recorded. */
    val hasOffset: Boolean
        get() = offsetMs != null

    /**
     * Records the server time (in epoch ms). Computes the offset as
     * `serverNowMs - monotonicMs()`.
     *
     * `<= 0` values are ignored.
     */
    fun onServerNow(serverNowMs: Long) {
        // Zero or negative readings keep any previous offset unchanged.
        if (serverNowMs <= 0L) return
        // Each valid reading replaces the offset. With server 10_000 and monotonic 4_000, the
        // offset is 6_000, so monotonic 5_000 gives 11_000.
        offsetMs = serverNowMs - monotonicMs()
    }

    /**
     * Returns the current time in epoch ms. Without an offset it falls
     * back to the wall clock; otherwise the result is the offset-corrected
     * monotonic time.
     */
    fun nowMs(): Long {
        // The volatile field is read once, so the null check and the sum use the same value.
        val offset = offsetMs
        return if (offset != null) offset + monotonicMs() else wallMs()
    }
}
