package com.meldelor.sdk.core.net

/**
 * [RetryPolicy] 的判定结果：重试（多久后、第几次）或不重试（及原因）。
 *
 * 带 [reason] 而非裸布尔，便于调用方区分「可选域关闭」「4xx 终态」「重试耗尽」等情形。
 */
public sealed class RetryDecision {
    /**
     * 应重试：[delayMs] 等待毫秒后重试，这是第 [attempt] 次尝试。
     */
    public data class Retry(
        val delayMs: Long,
        val attempt: Int,
    ) : RetryDecision()

    /** 不应重试：原因定性（终态/可选域关闭/达上限/不可重试）。 */
    public data class DoNotRetry(
        val reason: Reason,
    ) : RetryDecision()

    /**
     * RetryPolicy returns CLIENT_ERROR for every non-transient status, 3xx and other non-4xx codes
     * included.
     */
    public enum class Reason {
        /** 可选域关闭(50301)：不重试，入口应降级隐藏。 */
        OPTIONAL_DOMAIN_DISABLED,

        /** 4xx 终态(400/401/403/404 等)：重试无意义。 */
        CLIENT_ERROR,

        /** 已达最大尝试次数。 */
        RETRIES_EXHAUSTED,

        /** 不可重试。 */
        NOT_RETRYABLE,
    }
}
