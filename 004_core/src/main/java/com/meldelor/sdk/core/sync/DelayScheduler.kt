package com.meldelor.sdk.core.sync

/**
 * 可注入的延迟任务调度器。
 *
 *  - [ExecutorDelayScheduler] 用单线程 [java.util.concurrent.ScheduledExecutorService] 执行。
 */
fun interface DelayScheduler {
    /** 在 [delayMs] 毫秒后跑 [task]；返回 cancel handle. */
    fun schedule(delayMs: Long, task: () -> Unit): Cancellable

    /** Cancel handle —— [cancel] 后尚未开始的 task 不再执行. */
    fun interface Cancellable { fun cancel() }

    /** 关闭背后的线程池。默认 no-op. */
    fun shutdown() {}
}
