package com.meldelor.sdk.core.sync

/**
 * sync returns the parsed response directly rather than through a callback.
 */
interface SyncApi {
    /** Single sync call. Returns a typed [ParsedSyncResponse]. */
    fun sync(since: String, timeoutMs: Long): ParsedSyncResponse
    /** Cancels any in-flight sync. */
    fun cancel()
}
