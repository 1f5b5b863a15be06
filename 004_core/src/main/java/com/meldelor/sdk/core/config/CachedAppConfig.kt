package com.meldelor.sdk.core.config

/**
 * 本地缓存的一份配置快照。
 *
 * - [etag]：与 [config] 对应的版本标识。
 * - [fetchedAtMs]：拉取该缓存的时刻。
 * - [maxAgeMs]：缓存有效窗口。
 */
data class CachedAppConfig(
    val config: MeldelorAppConfig,
    val etag: String?,
    val fetchedAtMs: Long,
    val maxAgeMs: Long
) {
    /** 在 [nowMs] 时刻是否仍在 `max-age` 窗口内。 */
    fun isFresh(nowMs: Long): Boolean = nowMs - fetchedAtMs in 0 until maxAgeMs

    /**
     * With fetchedAtMs 1000 and the 60_000 default, isFresh holds for nowMs 1000..60999 and is
     * false for nowMs below 1000.
     */
    companion object {
        /** 响应无有效 `Cache-Control: max-age` 时的兜底 max-age 窗口。 */
        const val DEFAULT_MAX_AGE_MS: Long = 60_000L
    }
}
