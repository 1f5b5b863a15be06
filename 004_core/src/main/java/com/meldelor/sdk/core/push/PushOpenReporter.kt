/*
 * Queues click events and drains them one at a time on the executor whenever a session exists,
 * with inFlight letting only one drain loop run. Every queue and flag change happens under lock,
 * while the report call itself runs outside it, so new clicks can be recorded during a slow send.
 */
package com.meldelor.sdk.core.push

import java.util.UUID
import java.util.concurrent.Executor
import kotlin.collections.ArrayDeque

/**
 * 推送点击回报的协调器：每次点击生成一个随机 eventId，连同 type 放入进程内队列（满额丢最旧），
 * 会话就绪（[hasSession]）时经 [executor] 串行投递给 [report]。
 *
 * 投递失败时该条放回队首待重试，并交给 [onFailure]；下一次 [record] / [onSessionReady] 再次尝试。
 */
internal class PushOpenReporter(
    private val hasSession: () -> Boolean,
    private val report: (eventId: String, type: String) -> Unit,
    private val executor: Executor,
    private val onFailure: (Throwable) -> Unit = {},
) {
    private val lock = Any()
    private val pending = ArrayDeque<PendingOpen>()
    private var inFlight = false

    fun record(type: String) {
        val eventId = UUID.randomUUID().toString()
        val next = PendingOpen(eventId, type)
        synchronized(lock) {
            // Example: with 16 items queued, a 17th click first evicts the oldest one and is then
            // appended.
            if (pending.size >= MAX_PENDING) pending.removeFirst()
            pending.addLast(next)
        }
        maybeSubmit()
    }

    fun onSessionReady() {
        maybeSubmit()
    }

    private fun maybeSubmit() {
        synchronized(lock) {
            if (inFlight || pending.isEmpty() || !hasSession()) return
            // Setting inFlight before the lock is released stops a concurrent record from starting
            // a second drain.
            inFlight = true
        }
        try {
            executor.execute { drain() }
        } catch (t: Throwable) {
            // If the executor rejects the task, inFlight is cleared so a later record or
            // onSessionReady can retry; queued items stay in place.
            synchronized(lock) { inFlight = false }
            onFailure(t)
        }
    }

    private fun drain() {
        while (true) {
            val item: PendingOpen
            synchronized(lock) {
                if (pending.isEmpty() || !hasSession()) {
                    inFlight = false
                    return
                }
                item = pending.removeFirst()
            }
            try {
                report(item.eventId, item.type)
            } catch (t: Throwable) {
                synchronized(lock) {
                    // addFirst puts the failed item back ahead of newer clicks, keeping their
                    // order, and the loop stops instead of retrying at once.
                    pending.addFirst(item)
                    inFlight = false
                }
                onFailure(t)
                return
            }
        }
    }

    /** 待回报的单条点击（满额淘汰最旧）。 */
    private data class PendingOpen(val eventId: String, val type: String)

    companion object {
        /** 待回报容量上限：满额丢最旧，避免无界堆积。 */
        const val MAX_PENDING = 16
    }
}
