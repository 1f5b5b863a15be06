/*
 * Runs DelayScheduler tasks on a ScheduledExecutorService. By default that is one daemon thread,
 * which does not keep the JVM alive.
 */
package com.meldelor.sdk.core.sync

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** 单线程 [java.util.concurrent.ScheduledExecutorService] 实现的 [DelayScheduler]. */
class ExecutorDelayScheduler(
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "meldelor-sync-lifecycle").apply { isDaemon = true }
        },
) : DelayScheduler {

    override fun schedule(delayMs: Long, task: () -> Unit): DelayScheduler.Cancellable {
        val f = executor.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
        return object : DelayScheduler.Cancellable {
            // cancel(false) lets a task that has already started finish. shutdown uses
            // shutdownNow, which drops queued tasks and interrupts a running one.
            override fun cancel() { f.cancel(false) }
        }
    }

    override fun shutdown() { executor.shutdownNow() }
}
