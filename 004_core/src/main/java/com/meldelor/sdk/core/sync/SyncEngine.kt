/*
 * Drives sync on one daemon worker: runLoop repeats zero-timeout catch-up requests until a page is
 * not full, then long-polls, and persist hands each response whose cursor is valid to SyncStore
 * under userKey. start sets running under lifecycleLock, while stop and shutdown clear it there
 * and then cut the in-flight request with api.cancel and wake waits parked on gate.
 * ensureSyncAlive nudges a running loop the same way, or queues one catch-up on the worker.
 * Cancellation leads to a new catch-up, 401s count toward a limit, other 4xx stop, and remaining
 * failures back off.
 */
package com.meldelor.sdk.core.sync

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * 共享同步引擎状态机。
 *
 * **单线程驱动**：一个专用 worker 线程跑整个 [runLoop]；「是否在跑」由 [lifecycleLock] 守护
 * （start/stop 跨线程调用）。
 *
 * **取消语义**：取消 = [api].cancel()（中断飞行中 HTTP）+ 清 [running]；
 * [runLoop] 先连跑 [catchUp] 直至非满页，再进入长轮询；长轮询满页或被取消后下一轮重新追平。
 * [shutdown] 为 stop 的终极态，之后引擎不再启动。
 *
 * **叫醒语义（[ensureSyncAlive]）**：运行中 → cancel 飞行中长轮询并 [wakeGate] 越过退避/断网等待；
 * 未运行 → 由 [oneShotInFlight] 单飞，在 worker 上补跑一次 catch-up。
 *
 * **退避期**在 [gate] monitor 上 `wait(delay)`；停止时 `notifyAll` 唤醒，醒后立刻复查 [running]。
 *
 * **4xx（401 除外）**：真停 + `onFatalError`；401 连续达到上限后 `onAuthFailure` 并停止。
 */
class SyncEngine(
    /** 归属哪个用户（游标按用户隔离）。 */
    private val userKey: String,
    private val store: SyncStore,
    private val api: SyncApi,
    private val network: NetworkMonitor = AlwaysOnlineNetworkMonitor,
    private val backoff: SyncBackoff = SyncBackoff(),
    private val listener: SyncEngineListener = object : SyncEngineListener {},
    /** 每轮响应的 server_now 经此回灌以校准时钟；默认 null（不校准）。 */
    private val serverClock: ServerClock? = null,
    /** 注入以便测试；默认命名后台守护线程。 */
    threadFactory: ThreadFactory = ThreadFactory { r ->
        Thread(r, "meldelor-sync").apply { isDaemon = true }
    },
) : SyncController {

    // One thread runs runLoop and every one-shot catch-up, so they queue behind each other and
    // never call store or api concurrently.
    private val worker = Executors.newSingleThreadExecutor(threadFactory)

    /** 守护 [running]（start/stop 可跨线程）。 */
    private val lifecycleLock = Any()

    /** 可中断睡眠的唤醒源（stop/shutdown、[ensureSyncAlive]、网络回线时 notifyAll）。 */
    private val gate = Object()

    // Written under lifecycleLock but read unlocked by the loop and ensureSyncAlive; volatile
    // makes a stop visible to them at once.
    @Volatile
    private var running = false

    /** 当前主循环任务。 */
    @Volatile
    private var loopFuture: Future<*>? = null
    @Volatile
    private var authFailures = 0
    @Volatile
    private var shutDown = false
    private val oneShotInFlight = AtomicInteger(0)
    private val recentHints = RecentHints()
    private var networkRegistration: NetworkMonitor.Registration? = null

    @Volatile
    var state: SyncState = SyncState.IDLE
        private set

    /**
     * 启动引擎：已终极停机或已在运行则 no-op，否则注册网络观察并把 [runLoop] 交给 [worker]。
     */
    override fun start() {
        synchronized(lifecycleLock) {
            if (shutDown || running) return
            running = true
            authFailures = 0
            ensureNetworkObserver()
            loopFuture = worker.submit { runLoop() }
        }
    }

    /**
     * 停止引擎：[running]=false → [SyncApi.cancel] 中断飞行中长轮询 → [gate] 唤醒可中断睡眠。
     */
    override fun stop() {
        synchronized(lifecycleLock) {
            if (!running) return
            running = false
        }
        // 无论循环停留在 HTTP 还是退避睡眠，都先 cancel+wake 再返回。
        api.cancel()
        wakeGate()
        setState(SyncState.STOPPED)
    }

    /**
     * 终极停机：设 shutDown → 引擎不再启动 → network observer 注销 → shutdownNow 打断 worker。
     */
    fun shutdown() {
        synchronized(lifecycleLock) {
            shutDown = true
            running = false
        }
        api.cancel()
        wakeGate()
        networkRegistration?.cancel()
        networkRegistration = null
        // Drops queued tasks, so a one-shot may never reset oneShotInFlight; ensureSyncAlive
        // checks shutDown first, so that flag is no longer read.
        worker.shutdownNow()
    }

    /** 当前是否在跑。 */
    val isRunning: Boolean get() = running

    /**
     * 确保同步活跃（见类头「叫醒语义」）。[hintId] 非空时经 [recentHints] 去重，重复提示直接丢弃。
     */
    fun ensureSyncAlive(hintId: String? = null) {
        if (shutDown) return
        // Deduplication runs before the running check, so a repeated hint leaves the current long
        // poll alone.
        if (hintId != null && !recentHints.admit(hintId)) return
        if (running) {
            // The in-flight poll then throws SyncCancelledException, which runLoop turns into a
            // fresh catch-up; the wake ends a backoff or offline wait.
            api.cancel()
            wakeGate()
            return
        }
        // Only the caller moving 0 to 1 queues work; calls made while one is pending are dropped.
        if (oneShotInFlight.compareAndSet(0, 1)) {
            if (shutDown) {
                oneShotInFlight.set(0)
                return
            }
            // submit throws RejectedExecutionException once the executor is shut down; resetting
            // the flag then keeps later calls from being locked out.
            val submitted = runCatching {
                worker.submit {
                    try {
                        if (shutDown || !network.isOnline) return@submit
                        setState(SyncState.CATCHING_UP)
                        // running is false here, so only shutDown aborts between pages; a runLoop
                        // queued by a concurrent start waits on the single worker until this ends.
                        catchUp { shutDown }
                    } catch (_: IOException) {
                        Unit // 网络/HTTP 错误交由下一次叫醒或主循环处理。
                    } finally {
                        oneShotInFlight.set(0)
                        // While the loop runs, state is left as it is; otherwise it returns to
                        // IDLE.
                        setState(if (running) state else SyncState.IDLE)
                    }
                }
            }
            if (submitted.isFailure) oneShotInFlight.set(0)
        }
    }

    // ---------- 主循环（专用 worker）----------

    private fun runLoop() {
        // 首次循环、以及每次长轮询满页或被取消之后都先 catchUp，再回到长轮询。
        var needCatchUp = true
        while (running && !shutDown) {
            if (!awaitNetwork()) break          // shutdown/stop 打断
            try {
                if (needCatchUp) {
                    setState(SyncState.CATCHING_UP)
                    catchUp { !running || shutDown }
                    // Reached only if catchUp did not throw; after any error the next iteration
                    // catches up again.
                    needCatchUp = false
                }
                if (!running || shutDown) break  // catchUp 中途被 stop/shutdown 取消，不进轮询
                setState(SyncState.POLLING)
                val fullPage = pollOnce()        // 长轮询，api.cancel() 可提前中断
                // 满页说明可能还有积压，下一轮先追平。
                if (fullPage) needCatchUp = true
                // Reset only after a successful poll: after two 401s and then a good poll, the
                // next 401 counts as the first.
                backoff.reset()
                authFailures = 0
            } catch (e: SyncCancelledException) {
                // 飞行中请求被 api.cancel() 中断：回 while 复查 running，下一轮先追平。
                needCatchUp = true
            } catch (e: SyncHttpException) {
                // true means retry at once, as for a 401 below the limit.
                if (!handleHttpError(e)) break   // 致命错误 → 停止
            } catch (_: IOException) {
                // 瞬时网络错：指数退避重试，不崩循环。
                if (!backoffSleep()) break
            } catch (_: InterruptedException) {
                break                            // 被中断 → 退出
            } catch (t: Throwable) {
                // 意外异常：上报后退避重试，不静默死循环。
                runCatching { listener.onUnexpectedError(t) }
                if (!backoffSleep()) break
            }
        }
        if (!running) setState(SyncState.STOPPED)
    }

    // ---------- 追平 / 轮询 ----------

    /** 快速连跑直至非满页或 [abort] 为 true。**不进轮询**。 */
    internal fun catchUp(
        abort: () -> Boolean = { false },
    ) {
        // abort is checked before each request, and a request in flight is cut by api.cancel; the
        // cursor is reloaded per page from what applyBatch stored.
        while (!abort()) {
            val since = store.loadCursor(userKey)
            val resp = api.sync(since = since, timeoutMs = SyncConstants.CATCH_UP_TIMEOUT_MS)
            persist(resp)
            if (!resp.isFullPage) break
        }
    }

    /** 长轮询一次。返回本轮是否满页（true → 可能还有积压需再追平）。 */
    internal fun pollOnce(): Boolean {
        val since = store.loadCursor(userKey)
        val resp = api.sync(since = since, timeoutMs = SyncConstants.POLL_TIMEOUT_MS)
        persist(resp)
        return resp.isFullPage
    }

    /**
     * 校准服务端时钟后整批交 store 落库；游标无效时只通知 [SyncEngineListener.onCursorRejected]，不落库。
     */
    private fun persist(resp: ParsedSyncResponse) {
        resp.serverNowMs?.let { serverClock?.onServerNow(it) }
        // Nothing is stored, so the cursor stays put and the next request repeats the same since.
        if (!resp.isCursorValid) {
            listener.onCursorRejected(resp.nextBatch)
            return
        }
        store.applyBatch(userKey, SyncBatch.from(resp))
    }

    // ---------- 错误处理 ----------

    private fun handleHttpError(e: SyncHttpException): Boolean {
        // Example: a third consecutive 401 reports onAuthFailure and stops, a 404 reports
        // onFatalError and stops, and any status outside 400..499 backs off.
        return when (val status = e.httpStatus) {
            401 -> {
                authFailures += 1
                if (authFailures >= SyncConstants.MAX_CONSECUTIVE_AUTH_FAILURES) {
                    listener.onAuthFailure()
                    stopFromLoop()
                    false
                } else {
                    true   // 未达上限：立即重试
                }
            }

            in 400..499 -> {
                val message = e.message ?: "client error"
                listener.onFatalError(status, message)
                stopFromLoop()
                false
            }

            else -> backoffSleep()   // 5xx 等瞬时：退避重试
        }
    }

    /**
     * 退避睡眠 [SyncBackoff.nextDelayMs]，可被 [shutdown]/[stop] 中断。
     * @return true=继续循环；false=外部已停止，应退出。
     */
    private fun backoffSleep(): Boolean {
        setState(SyncState.BACKOFF)
        val delay = backoff.nextDelayMs()
        synchronized(gate) {
            // Checked while holding gate, which only wait releases: a stop landing between this
            // check and the wait blocks in wakeGate until the thread waits, so its notifyAll is
            // not lost.
            if (!running || shutDown) return false
            try {
                gate.wait(delay)   // stop/shutdown 会 notifyAll 提前唤醒
            } catch (_: InterruptedException) {
                return false
            }
        }
        // ensureSyncAlive and the network observer also notify gate without stopping; such a wake
        // just retries sooner.
        return running && !shutDown
    }

    /** loop 内自停（auth 失败 / 4xx）：直接清运行位，不走外部 cancel（本就在 loop）。 */
    private fun stopFromLoop() {
        // On the worker itself there is no request in flight to cancel and no wait to wake.
        synchronized(lifecycleLock) { running = false }
        setState(SyncState.STOPPED)
    }

    // ---------- 断网等待 ----------

    /** 在线→立即 true；断网→标 WAITING_NETWORK，wait 至回线 或 外部停止。 */
    private fun awaitNetwork(): Boolean {
        if (network.isOnline) return true
        setState(SyncState.WAITING_NETWORK)
        synchronized(gate) {
            // The loop absorbs spurious wakeups and nudges while still offline; the 1000 ms tick
            // rechecks isOnline even if no callback fires.
            while (running && !shutDown && !network.isOnline) {
                try {
                    gate.wait(NETWORK_WAIT_TICK_MS)   // 定期复查在线态，回线或停止退出
                } catch (_: InterruptedException) {
                    return false
                }
            }
        }
        return running && !shutDown
    }

    private fun ensureNetworkObserver() {
        if (networkRegistration != null) return
        // The callback wakes gate on coming online, which also ends a backoff wait early.
        networkRegistration = network.observe { online -> if (online) wakeGate() }
    }

    /** 叫醒可中断睡眠（断网回线 / 停止 / 叫醒）：在 [gate] 上 notifyAll。 */
    private fun wakeGate() {
        synchronized(gate) { gate.notifyAll() }
    }

    // The listener hears only transitions; setting the current state again notifies nothing.
    private fun setState(next: SyncState) {
        if (state != next) {
            state = next
            listener.onStateChanged(next)
        }
    }

    private companion object {
        /** awaitNetwork 的保底轮询间隔（确保回线/停止不漏唤）。 */
        const val NETWORK_WAIT_TICK_MS: Long = 1_000L
    }
}
