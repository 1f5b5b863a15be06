package com.meldelor.sdk.core.push

import android.content.Context
import android.util.Log
import com.meldelor.sdk.core.Meldelor
import com.meldelor.sdk.core.storage.MainProcessGuard
import com.meldelor.sdk.core.storage.MeldelorDatabases
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.jvm.JvmStatic

/**
 * 推送唯一入口。FCM 的接收在宿主 App 侧，SDK 只接这几件事：
 * - [setToken]：宿主拿到 fcm token 时调它，可反复调用（token 刷新）。
 * - [claim]：宿主把 push 的 data Map 交过来，纯函数解析。
 * - [requestSync]：收到 [MeldelorPushPayload.ImSyncHint] 后通知 SDK 同步。**只能在主进程调用**。
 * - [reportOpen]：通知被点击时回报。
 */
object MeldelorPush {
    /**
     * 专用单线程 executor：token 注册与点击回报都在此串行处理。
     */
    private val executor: Executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "meldelor-push").apply { isDaemon = true }
        }

    /**
     * IM 同步提示的执行端，由 [installSyncKick] 注入；入参为提示的 hintId。
     * 未注入时 [requestSync] 返回 false。
     */
    @Volatile
    private var syncKick: ((String?) -> Unit)? = null

    /**
     * 新 token 的注册协调器。
     */
    @Volatile
    private var coordinator: PushTokenCoordinator = createCoordinator()

    /**
     * 点击回报的发送端。
     */
    @Volatile
    private var openReporter: PushOpenReporter = createOpenReporter()

    /**
     * 上报新 fcm token。
     *
     * Java 侧可直接调用：`MeldelorPush.setToken(token)`（@JvmStatic）。
     */
    @JvmStatic
    public fun setToken(token: String) {
        coordinator.setToken(token)
    }

    /**
     * 宿主把 push 的 data Map 交给 SDK 归类。能识别时返回结构化事件，宿主据此
     * 调 [requestSync]；否则返回 null。
     *
     * Java 侧可直接调用：`MeldelorPush.claim(message.getData())`（@JvmStatic）。
     */
    @JvmStatic
    public fun claim(data: Map<String, String>): MeldelorPushPayload? =
        MeldelorPushParser.parse(data)

    /**
     * 让 SDK 触发一次 IM 同步——收到 [MeldelorPushPayload.ImSyncHint] 后调。
     *
     * 只受理 ImSyncHint。非主进程调用时告警并返回 false；执行端尚未注入时也返回 false。
     *
     * Java 侧可直接调用：`MeldelorPush.requestSync(context, payload)`（@JvmStatic）。
     *
     * @return 是否已把同步请求交给执行端
     */
    @JvmStatic
    public fun requestSync(
        context: Context,
        payload: MeldelorPushPayload,
    ): Boolean {
        // Any payload other than ImSyncHint returns false before the process check, so other types
        // never log the warning.
        val hint = payload as? MeldelorPushPayload.ImSyncHint ?: return false
        // IM 同步要碰 SDK 存储，非主进程调用时拒绝并告警
        if (!MeldelorDatabases.isMainProcess(context)) {
            val process = MainProcessGuard.currentProcessName(context) ?: "<未知>"
            Log.w(
                "MeldelorSdk",
                "meldelor 的 push 催同步在非主进程被调用（当前进程 = $process）。" +
                    "已拒绝：IM 同步要碰 SDK 存储，而存储只能在主进程碰（0192 守卫）。" +
                    "把 FirebaseMessagingService 留在主进程，或把认领结果转交主进程后再调。" +
                    "详见 host-integration.md §12。",
            )
            return false
        }
        // Read syncKick once into a local so that a concurrent installSyncKick(null) cannot clear
        // it between the null check and the call.
        val kick = syncKick ?: return false
        // hintId may be null. It is passed through unchanged.
        kick(hint.hintId)
        return true
    }

    /**
     * 点击回报——宿主通知被点时调。data 须带非空 type 且能被 [MeldelorPushParser] 认出，
     * 否则返回 false；认出后把 type 交给回报器记录。
     *
     * Java 侧可直接调用：`MeldelorPush.reportOpen(message.getData())`（@JvmStatic）。
     */
    @JvmStatic
    public fun reportOpen(data: Map<String, String>): Boolean {
        // The type string is pulled out first so that the raw value can be recorded. A missing or
        // blank type is rejected without parsing.
        val type = data[MeldelorPushParser.KEY_TYPE]?.takeIf { it.isNotBlank() } ?: return false
        // A non-blank type is still rejected unless the parser recognizes it. Today only
        // "im_sync_hint" passes.
        if (MeldelorPushParser.parse(data) == null) return false
        openReporter.record(type)
        return true
    }

    /**
     * 注入 IM 同步执行端；传 null 即卸下。
     */
    @JvmStatic
    public fun installSyncKick(kick: ((String?) -> Unit)?) {
        syncKick = kick
    }

    /**
     * 登录态 ready 时调，通知两条管线 session 已就绪。
     */
    @JvmStatic
    public fun notifySessionReady() {
        coordinator.onSessionReady()
        openReporter.onSessionReady()
    }

    /**
     * Both pipelines share the one single-thread executor. Token registration and click reports
     * therefore run one at a time, in submission order.
     */
    private fun createCoordinator(): PushTokenCoordinator =
        PushTokenCoordinator(
            sessionKey = {
                runCatching {
                    // 在线才给 key；读取异常按未登录处理
                    if (Meldelor.currentSession() != null) Meldelor.runtime.config.userKey else null
                }.getOrNull()
            },
            register = { token -> registerToken(token) },
            executor = executor,
            onFailure = ::onTokenRegisterFailure,
        )

    private fun createOpenReporter(): PushOpenReporter =
        PushOpenReporter(
            hasSession = { runCatching { Meldelor.currentSession() != null }.getOrDefault(false) },
            report = { eventId, type -> reportClick(eventId, type) },
            executor = executor,
            onFailure = ::onReportFailure,
        )

    /**
     * 重建两条管线并清空同步执行端。仅单测用。
     */
    internal fun resetForTest() {
        // The new instances reuse the same executor. Tasks already queued by the old instances
        // still run on it.
        coordinator = createCoordinator()
        openReporter = createOpenReporter()
        syncKick = null
    }

    private fun registerToken(token: String) {
        // The runtime is read when the task runs, not when the coordinator is built.
        val runtime = Meldelor.runtime
        HttpPushTokenApi(
            client = runtime.httpClients.standard,
            baseUrl = runtime.config.normalizedBaseUrl,
        ).register(token)
    }

    private fun onTokenRegisterFailure(t: Throwable) {
        Log.w("MeldelorSdk", "fcm token 注册失败（保持待注册，下次触发时重试）", t)
    }

    private fun reportClick(
        eventId: String,
        type: String,
    ) {
        val runtime = Meldelor.runtime
        HttpPushOpenApi(
            client = runtime.httpClients.standard,
            baseUrl = runtime.config.normalizedBaseUrl,
        ).report(eventId, type)
    }

    private fun onReportFailure(t: Throwable) {
        Log.w("MeldelorSdk", "推送点击回报失败（保持待发，下次触发时重试）", t)
    }
}
