package com.meldelor.sdk.core.config

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 免登录 App Config：磁盘快照预热、按 `max-age` 新鲜度拉取、304/403 语义，结果经
 * [MeldelorAppConfigs.publish] 广播。
 */
class AppConfigService(
    private val api: AppConfigApi,
    private val store: AppConfigStore,
    private val appId: String,
    private val clock: () -> Long,
) {
    private val lock = Any()
    private val backgroundInFlight = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "meldelor-app-config").apply { isDaemon = true }
    }

    /** 冷启动：把磁盘快照（若有）发布为当前配置，不走网络。 */
    fun primeFromDisk() {
        store.load(appId)?.let { MeldelorAppConfigs.publish(it.config) }
    }

    /**
     * 缓存仍新鲜且非 [force] 时直接返回缓存；否则条件 GET。
     * @throws MeldelorAppConfigException 拉取失败。
     */
    fun refresh(force: Boolean = false): MeldelorAppConfig = synchronized(lock) {
        val now = clock()
        val cached = store.load(appId)
        if (!force && cached != null && cached.isFresh(now)) return cached.config
        val next = when (val fetch = api.fetch(cached?.etag)) {
            is AppConfigFetch.Loaded -> CachedAppConfig(fetch.config, fetch.etag, now, fetch.maxAgeMs)
            // A 304 answers only a conditional GET, which needs a cached config.
            is AppConfigFetch.NotModified -> (cached ?: return MeldelorAppConfigs.current())
                .copy(etag = fetch.etag, fetchedAtMs = now, maxAgeMs = fetch.maxAgeMs)
            is AppConfigFetch.Forbidden -> CachedAppConfig(MeldelorAppConfig.FORBIDDEN, null, now, fetch.maxAgeMs)
        }
        store.save(appId, next)
        MeldelorAppConfigs.publish(next.config)
        next.config
    }

    /** 后台刷新：同一时刻只跑一次，错误吞掉。 */
    fun refreshInBackground() {
        if (!backgroundInFlight.compareAndSet(false, true)) return
        executor.execute {
            try {
                refresh()
            } catch (e: Exception) {
                Log.w("MeldelorSdk", "App Config 后台刷新失败", e)
            } finally {
                backgroundInFlight.set(false)
            }
        }
    }

    /** 清除磁盘快照。 */
    fun clearDiskSnapshot(): Boolean {
        store.clear(appId)
        return true
    }
}
