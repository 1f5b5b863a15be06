package com.meldelor.sdk.core.analytics

import android.util.Log
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.auth.MeldelorRuntime
import java.util.UUID
import java.util.concurrent.Executors

/**
 * 遥测出口：当前运行时的 [com.meldelor.sdk.core.auth.MeldelorConfig.telemetryEnabled] 打开时，
 * [MeldelorAnalyticsHub] 的事件经 [HttpTelemetryApi] 分批（≤ [HttpTelemetryApi.MAX_BATCH]）
 * 在后台线程发往后端；关闭或未初始化时 [sinkOrNull] 为 null。
 *
 * 每个运行时一个 sessionId。发送失败的批次放回队首，下一条事件到来时重试。
 */
internal object MeldelorTelemetryOutlet {

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "meldelor-telemetry").apply { isDaemon = true }
    }

    @Volatile
    private var sink: Sink? = null

    fun sinkOrNull(): MeldelorAnalytics? {
        val runtime = runCatching { Meldelor.runtime }.getOrNull() ?: return null
        if (!runtime.config.telemetryEnabled) return null
        sink?.takeIf { it.runtime === runtime }?.let { return it }
        return synchronized(this) {
            sink?.takeIf { it.runtime === runtime } ?: Sink(runtime).also { sink = it }
        }
    }

    fun resetForTest() {
        sink = null
    }

    private class Sink(val runtime: MeldelorRuntime) : MeldelorAnalytics {
        private val api = HttpTelemetryApi(
            runtime.httpClients.standard,
            runtime.config.normalizedBaseUrl,
            TelemetryPayload(runtime.config.installId, UUID.randomUUID().toString(), MeldelorAnalyticsHub.hostAppVersion),
        )
        private val queue = ArrayDeque<TelemetryEvent>()
        private var flushing = false

        override fun onEvent(event: MeldelorEvent) {
            synchronized(queue) {
                queue.addLast(TelemetryEvent(UUID.randomUUID().toString(), event.name, System.currentTimeMillis(), event.params))
                if (flushing) return
                flushing = true
            }
            executor.execute(::flush)
        }

        private fun flush() {
            while (true) {
                val batch = synchronized(queue) {
                    if (queue.isEmpty()) {
                        flushing = false
                        return
                    }
                    List(minOf(queue.size, HttpTelemetryApi.MAX_BATCH)) { queue.removeFirst() }
                }
                try {
                    api.send(batch)
                } catch (e: Exception) {
                    Log.w("MeldelorSdk", "遥测上报失败（保留待发，下一条事件时重试）", e)
                    synchronized(queue) {
                        batch.asReversed().forEach { queue.addFirst(it) }
                        flushing = false
                    }
                    return
                }
            }
        }
    }
}
