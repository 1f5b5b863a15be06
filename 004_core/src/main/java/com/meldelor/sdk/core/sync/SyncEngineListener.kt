package com.meldelor.sdk.core.sync

/**
 * Optional hook for non-2xx `/sync` responses and fatal engine errors.
 * Every callback defaults to a no-op.
 */
interface SyncEngineListener {
    /** Authentication was rejected by `/sync`. */
    fun onAuthFailure() {}

    /** A non-recoverable HTTP failure from `/sync`. */
    fun onFatalError(httpStatus: Int, message: String) {}

    /** The cursor store rejected `nextBatch`. */
    fun onCursorRejected(nextBatch: String) {}

    /**
     * Any other throwable that ends the engine. Like every callback here, it does nothing unless
     * overridden.
     */
    fun onUnexpectedError(error: Throwable) {}

    /** Emitted on lifecycle transitions. */
    fun onStateChanged(state: SyncState) {}
}
