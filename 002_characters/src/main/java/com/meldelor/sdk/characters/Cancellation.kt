/*
 * Wraps a block's outcome in a Result, except that cancellation still propagates.
 */
package com.meldelor.sdk.characters

import java.util.concurrent.CancellationException

/**
 * Like [runCatching], but rethrows a [CancellationException] to its caller
 * instead of folding it into a [Result] as a generic error.
 */
inline fun <T> runCatchingCancellable(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (cancel: CancellationException) {
        // Must come before the Throwable catch, which would otherwise swallow cancellation.
        throw cancel
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
