package com.meldelor.sdk.core.net

/**
 * 错误码分治的重试策略。**纯函数、零 IO**——网络层据此驱动、测试可直测。
 *
 * 分治规则：
 * - **可选域关闭 `50301`**：永不重试。
 * - **4xx 终态（400/401/403/404 等）**：不重试。
 * - **5xx + 408 + 429 + 传输失败(http=0)**：指数退避重试直至 [maxAttempts]。
 *
 * 退避：`delay = base * 2^(attempt-1)`，封顶 [maxDelayMs]。无抖动。
 */
public class RetryPolicy(
    /** 最大尝试次数（含首次）。默认 3 = 首次 + 2 次重试。 */
    private val maxAttempts: Int = 3,
    /** 首次重试等待（毫秒）。 */
    private val baseDelayMs: Long = 500L,
    /** 退避上限（毫秒）。 */
    private val maxDelayMs: Long = 8_000L,
) {
    /**
     * 据 [error] 与已完成的尝试次数 [attempt] 决定是否重试。
     *
     * @param attempt 已失败次数（首次失败传 1）。未达上限且可重试 → [RetryDecision.Retry]，
     *   否则 [RetryDecision.DoNotRetry]。
     */
    public fun decide(
        error: MeldelorApiError,
        attempt: Int,
    ): RetryDecision {
        // 可选域关闭：永不重试（无论 attempt），入口降级隐藏。先于瞬态判定。
        if (error.isOptionalDomainDisabled) {
            // Checked first, so a 50301 arriving with a 5xx status still never retries.
            return RetryDecision.DoNotRetry(RetryDecision.Reason.OPTIONAL_DOMAIN_DISABLED)
        }
        // 4xx 终态：重试无意义。
        if (!isTransient(error.httpStatus)) {
            // Any status outside the transient set lands here, not only 4xx.
            return RetryDecision.DoNotRetry(RetryDecision.Reason.CLIENT_ERROR)
        }
        // 瞬态但已达上限。
        if (attempt >= maxAttempts) {
            return RetryDecision.DoNotRetry(RetryDecision.Reason.RETRIES_EXHAUSTED)
        }
        // With defaults: attempt 1 waits 500 ms, attempt 2 waits 1000 ms; attempt 3 stops above.
        // Large attempts cap at 8000 ms.
        val delay = (baseDelayMs shl (attempt - 1)).coerceAtMost(maxDelayMs)
        // The returned attempt numbers the upcoming try, one past the failures counted.
        return RetryDecision.Retry(delayMs = delay, attempt = attempt + 1)
    }

    /** 瞬态(可重试)：传输失败(0) / 408 / 429 / 5xx。 */
    private fun isTransient(httpStatus: Int): Boolean =
        httpStatus == 0 || httpStatus == 408 || httpStatus == 429 || httpStatus in 500..599
}
