package com.meldelor.sdk.core.config

/**
 * [CachedAppConfig] 的持久化抽象，按 appId 隔离。
 */
interface AppConfigStore {
    /** 读回该 appId 的缓存；没有则返回 null。 */
    fun load(appId: String): CachedAppConfig?

    /** 覆盖写入该 appId 的最新缓存。 */
    fun save(appId: String, cached: CachedAppConfig)

    /** 清空该 appId 的缓存。 */
    fun clear(appId: String)
}
