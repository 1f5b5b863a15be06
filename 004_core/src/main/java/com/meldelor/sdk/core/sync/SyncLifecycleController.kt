package com.meldelor.sdk.core.sync

/**
 * Foreground-only sync lifecycle: polling via [SyncController] runs while
 * the app is in the foreground and is paused otherwise.
 *
 * Pause is NOT immediate. On a quick background→foreground toggle we keep
 * polling for [graceMs] before stopping; if the app returns to the
 * foreground inside the grace window, the pending stop is cancelled.
 *
 * A wrapper, not a [SyncController] modification: the engine itself
 * stays generic.
 */
class SyncLifecycleController(
    private val engine: SyncController,
    private val foreground: AppForegroundSource,
    private val graceMs: Long = SyncConstants.BACKGROUND_GRACE_MS,
    private val scheduler: DelayScheduler = ExecutorDelayScheduler(),
) {
    /**
     * Guards registration and pendingStop. The observer callback and the scheduled stop also take
     * it, so start and stop calls never interleave.
     */
    private val lock = Any()
    private var registration: AppForegroundSource.Registration? = null
    private var pendingStop: DelayScheduler.Cancellable? = null

    /** Begin observing foreground transitions. Idempotent. */
    fun attach() {
        synchronized(lock) {
            if (registration != null) return
            registration = foreground.observe { foregroundNow -> onForegroundChanged(foregroundNow) }
        }
    }

    /**
     * Stop observing, cancel any pending stop and shut down the scheduler.
     * The wrapped engine is NOT torn down here — the caller owns the
     * engine's lifecycle and must call [SyncController.stop] when done.
     */
    fun detach() {
        synchronized(lock) {
            registration?.cancel()
            registration = null
            pendingStop?.cancel()
            pendingStop = null
        }
        scheduler.shutdown()
    }

    private fun onForegroundChanged(foregroundNow: Boolean) {
        synchronized(lock) {
            if (foregroundNow) {
                // Returning before the grace expires cancels the pending stop.
                pendingStop?.cancel()
                pendingStop = null
                // Runs on every foreground event, including when the pending stop was just
                // cancelled and polling never paused.
                engine.start()
            } else {
                // Defer the stop so a quick re-foreground can cancel it.
                pendingStop?.cancel()
                pendingStop = null
                // A new background event replaces any earlier pending stop, so the grace window
                // restarts from the latest one. The task clears pendingStop under the lock before
                // stopping, and does nothing once a later event has replaced or cleared it.
                var task: DelayScheduler.Cancellable? = null
                task = scheduler.schedule(graceMs) {
                    synchronized(lock) {
                        if (pendingStop !== task) return@synchronized
                        pendingStop = null
                        engine.stop()
                    }
                }
                pendingStop = task
            }
        }
    }
}
