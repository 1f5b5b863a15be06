package com.meldelor.sdk.core.sync

/**
 * 同步循环时序常量，集中定义，勿散落魔法数。
 */
object SyncConstants {
    /** 每批事件条数。 */
    const val PAGE_SIZE: Int = 100

    /** 首批游标初值。 */
    const val INITIAL_CURSOR: String = "0"

    /** 追平期 timeout=0：有即返、无即快返。 */
    const val CATCH_UP_TIMEOUT_MS: Long = 0L

    /** 增量/长轮询 timeout。 */
    const val POLL_TIMEOUT_MS: Long = 25_000L

    /** 服务端最长等待时间。 */
    const val SERVER_MAX_WAIT_MS: Long = 30_000L

    /** 空转 watchdog 阈值。 */
    const val WATCHDOG_MS: Long = 35_000L

    /** 指数退避上限（ms）。 */
    const val BACKOFF_MAX_MS: Long = 30_000L

    /** 指数退避底（ms）。 */
    const val BACKOFF_BASE_MS: Long = 1_000L

    /** 连续该次 401 → 视为 token 真失效（停轮询），防过期瞬间的 401 误判。 */
    const val MAX_CONSECUTIVE_AUTH_FAILURES: Int = 3

    /** 后台节流宽限（ms）。 */
    const val BACKGROUND_GRACE_MS: Long = 30_000L
}
