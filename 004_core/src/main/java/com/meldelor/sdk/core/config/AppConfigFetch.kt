package com.meldelor.sdk.core.config

/**
 * [AppConfigApi.fetch] 的三态结果 —— 把 HTTP 304 / 403 语义显式编码进返回值。
 *
 * 都带 [maxAgeMs]（取自响应 `Cache-Control: max-age`，缺省/0 时由
 * [HttpAppConfigApi] 兜底为 60 s）。
 */
sealed class AppConfigFetch {
    /**
     * Every variant carries this, so a 304 or 403 still yields a cache window.
     */
    abstract val maxAgeMs: Long

    /** HTTP 2xx：拿到新的 config。[etag] 来自 `ETag` 响应头，缺失时沿用请求的 etag（可能为 null）。 */
    data class Loaded(
        val config: MeldelorAppConfig,
        val etag: String?,
        override val maxAgeMs: Long
    ) : AppConfigFetch()

    /** HTTP 304：服务端配置未变。[etag] 来自 `ETag` 响应头，缺失时沿用本次条件 GET 的值。 */
    data class NotModified(
        val etag: String?,
        override val maxAgeMs: Long
    ) : AppConfigFetch()

    /** HTTP 403：无业务字段，仅状态信号。 */
    data class Forbidden(override val maxAgeMs: Long) : AppConfigFetch()
}
