/*
 * Keeps one snapshot per appId in a HashMap, locking on the map for every load, save and clear, so
 * threads can share one instance.
 */
package com.meldelor.sdk.core.config

/**
 * 纯内存 [AppConfigStore] —— 不落盘，进程结束即丢失。
 */
class InMemoryAppConfigStore : AppConfigStore {

    private val byApp = HashMap<String, CachedAppConfig>()

    override fun load(appId: String): CachedAppConfig? = synchronized(byApp) {
        byApp[appId]
    }

    override fun save(appId: String, cached: CachedAppConfig) {
        synchronized(byApp) { byApp[appId] = cached }
    }

    override fun clear(appId: String) {
        synchronized(byApp) { byApp.remove(appId) }
    }
}
