package com.meldelor.sdk.core.sync

import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * HTTP 长轮询拉取实现：[OkHttpClient] + `?since=&timeout=`.
 *
 *  - since 非法（非十进制整数）→ **直接抛** 不发出（服务端会静默当 0 触发全量重放）；
 *  - [watchdogMs]：发出 [Call] 之后用 [watchdog] 在 `watchdogMs` 后强制 cancel；
 *    `watchdogMs ≤ 0L` 视为"不开看门狗"。
 *  - 响应非 2xx → [SyncHttpException]；2xx 的 body 交给 [parser] 解析；
 *  - 请求被取消（看门狗或 [cancel]）→ [SyncCancelledException]。
 *
 * **线程模型**：[cancel] 可跨线程调用（@Volatile inFlight）。
 *
 * @param watchdogMs 整次 sync 的硬上限；传 0 关闭看门狗。
 * @param watchdog 执行看门狗取消的调度线程池。
 */
class HttpSyncApi(
    private val longPollClient: OkHttpClient,
    baseUrl: String,
    private val watchdog: ScheduledExecutorService,
    private val watchdogMs: Long = SyncConstants.WATCHDOG_MS,
    private val parser: (String) -> ParsedSyncResponse = SyncResponseParser::parse,
) : SyncApi {

    /**
     * Trailing slashes are trimmed, so a base ending in "/" still gives a single slash before
     * /v1/im/sync.
     */
    private val syncUrl: String = baseUrl.trimEnd('/') + SYNC_PATH

    // @Volatile 保证 cancel() 跨线程能看到另一个 sync() 中的 inFlight
    @Volatile
    private var inFlight: Call? = null

    /**
     * For example, "123" passes, while "" or "abc" throws IllegalArgumentException before any
     * request is built.
     */
    override fun sync(since: String, timeoutMs: Long): ParsedSyncResponse {
        // since 必须是十进制整数 —— 否则服务端静默当 0 触发全量重放
        require(since.toLongOrNull() != null) {
            "非法 since 游标 '${since}' —— 拒绝发出（服务端会静默当 0 触发全量重放）"
        }
        val url = syncUrl.toHttpUrl().newBuilder()
            .addQueryParameter("since", since)
            .addQueryParameter("timeout", timeoutMs.toString())
            .build()
        val request = Request.Builder().url(url).get().build()
        val call = longPollClient.newCall(request)
        // Only the latest call is held, so cancel reaches the sync that started most recently.
        inFlight = call

        // 起看门狗 —— watchdog 触发时直接 call.cancel() 强停
        val watchdogTask: ScheduledFuture<*>? =
            if (watchdogMs > 0) watchdog.schedule(Runnable { call.cancel() }, watchdogMs, TimeUnit.MILLISECONDS) else null

        return try {
            val (code, body) = try {
                // A missing body becomes "", which is what the parser receives on a 2xx.
                call.execute().use { resp -> resp.code to (resp.body?.string() ?: "") }
            } catch (e: IOException) {
                // OkHttp reports cancellation as an IOException; isCanceled separates it from real
                // network errors.
                if (call.isCanceled()) throw SyncCancelledException(e.message ?: "canceled")
                throw e
            }
            // 非 2xx 视为 HTTP 错误
            if (code !in 200..299) {
                // code -1 marks a failure at HTTP level. The body is cut to 200 characters
                // for the message.
                throw SyncHttpException(
                    httpStatus = code,
                    code = -1,
                    message = "sync HTTP $code: ${body.take(200)}",
                )
            }
            parser(body)
        } finally {
            // 正常返回 / 异常都收尾 watchdog 与 inFlight
            watchdogTask?.cancel(false)
            // Cleared on every exit path so a later cancel does not target a finished call.
            inFlight = null
        }
    }

    override fun cancel() {
        inFlight?.cancel()
    }

    private companion object {
        const val SYNC_PATH = "/v1/im/sync"
    }
}
