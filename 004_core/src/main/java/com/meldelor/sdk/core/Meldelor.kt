/*
 * Keeps one process-wide runtime in a volatile field. Either initialize overload creates it, and
 * most other calls reach it through the runtime getter, which throws until it is set. The context
 * overload reuses a runtime whose config is equal; otherwise it builds one with a keystore token
 * store and a shared-preferences config store inside a lock. The injected-store overload always
 * replaces the runtime. Both overloads check module versions first and load the App Config disk
 * snapshot after publishing. logout and the image, analytics and locale setters also work before
 * initialize.
 */
package com.meldelor.sdk.core

import android.content.Context

import com.meldelor.sdk.core.analytics.MeldelorAnalytics
import com.meldelor.sdk.core.analytics.MeldelorAnalyticsHub
import com.meldelor.sdk.core.auth.KeystoreTokenStore
import com.meldelor.sdk.core.auth.SessionManager
import com.meldelor.sdk.core.auth.TokenStore
import com.meldelor.sdk.core.auth.MeldelorConfig
import com.meldelor.sdk.core.auth.MeldelorRuntime
import com.meldelor.sdk.core.auth.MeldelorSession
import com.meldelor.sdk.core.config.AppConfigStore
import com.meldelor.sdk.core.config.InMemoryAppConfigStore
import com.meldelor.sdk.core.config.SharedPreferencesAppConfigStore
import com.meldelor.sdk.core.config.MeldelorAppConfig
import com.meldelor.sdk.core.config.MeldelorAppConfigs
import com.meldelor.sdk.core.image.MeldelorImageLoader
import com.meldelor.sdk.core.image.MeldelorImages
import com.meldelor.sdk.core.net.http.HostLocales
import com.meldelor.sdk.core.storage.CacheDatabase
import com.meldelor.sdk.core.storage.CoreDatabase
import com.meldelor.sdk.core.storage.ImCacheWipe
import com.meldelor.sdk.core.storage.ImCacheWipeStats
import com.meldelor.sdk.core.storage.MeldelorCacheClearResult
import com.meldelor.sdk.core.storage.MeldelorCacheHooks
import com.meldelor.sdk.core.storage.MeldelorDatabases

import java.util.Locale

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

/**
 * 宿主应用的门面入口。
 *
 * 内部持有一份进程级 [MeldelorRuntime]。单参形态的 [initialize] 在 [MeldelorConfig] 未变时复用既有运行时，
 * config 变更则构建新运行时并替换进程单例。
 */
object Meldelor {

    /**
     * Volatile so that the unlocked fast-path read in initialize sees a runtime that another
     * thread published inside the synchronized block.
     */
    @Volatile private var current: MeldelorRuntime? = null

    /**
     * 访问运行时门面。
     * @throws IllegalStateException 未先调用 [initialize]。
     */
    @JvmStatic
    val runtime: MeldelorRuntime
        get() = current
            ?: error("Meldelor 尚未初始化 —— 请先调用 Meldelor.initialize(context, config)。")

    /**
     * Resolved through runtime on every access, so it follows a replaced runtime and throws before
     * initialize.
     */
    private val sessionManager: SessionManager get() = runtime.sessionManager

    /**
     * 用 [KeystoreTokenStore] + [SharedPreferencesAppConfigStore] 构建运行时并设为进程单例。
     * config 未变返回既有运行时；变更则重建并替换。
     *
     * 返回前先从磁盘快照预热 App Config。
     */
    @JvmStatic
    fun initialize(context: Context, config: MeldelorConfig): MeldelorRuntime {
        // Runs before any reuse, so a version mismatch throws even when a matching runtime already
        // exists.
        MeldelorCore.ensureVersionsAligned()
        // 快路径：config 未变 → 复用既有运行时。
        val existing = current
        // Compared with MeldelorConfig equality; any difference falls through and leads to a
        // rebuild.
        if (existing != null && existing.config == config) return existing
        // Both stores are created before taking the lock, so their setup does not block other
        // callers; they are discarded if the check inside the lock finds a matching runtime.
        val tokenStore = KeystoreTokenStore.create(context)
        val appConfigStore = SharedPreferencesAppConfigStore.create(context)
        val rt = synchronized(this) {
            // 双重检查：构建期间另一线程可能已装好同 config 的运行时——复用它。
            val again = current
            // The same equality test again, because another thread may have installed this config
            // while the stores were being built.
            if (again != null && again.config == config) again
            else MeldelorRuntime.create(config, tokenStore, appConfigStore = appConfigStore).also { current = it }
        }
        // App Config：冷启动先读磁盘快照。
        rt.appConfigService.primeFromDisk()
        // The fast-path return above skips the disk priming; only calls that pass through the lock
        // reach it.
        return rt
    }

    /**
     * 注入自定义 [TokenStore]（及可选 [AppConfigStore]，默认内存实现）的形态。
     * 每次调用都构建新运行时并替换进程单例。
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        config: MeldelorConfig,
        tokenStore: TokenStore,
        appConfigStore: AppConfigStore = InMemoryAppConfigStore(),
    ): MeldelorRuntime {
        MeldelorCore.ensureVersionsAligned()
        return synchronized(this) {
            // No equality check here, so even an identical config gets a fresh runtime that
            // replaces the previous one.
            val rt = MeldelorRuntime.create(config, tokenStore, appConfigStore = appConfigStore)
            current = rt
            rt
        }.also {
            // Runs after the lock is released, so reading the disk snapshot does not hold the
            // monitor.
            it.appConfigService.primeFromDisk()
        }
    }

    /** 获取（或刷新）会话，并在后台刷新 App Config。 */
    @JvmStatic
    fun login(): MeldelorSession {
        // The session comes first: if ensureSession throws, the background refresh is never
        // started.
        val session = sessionManager.ensureSession()
        runtime.appConfigService.refreshInBackground()
        return session
    }

    /** 当前有效会话，无会话则 null。 */
    @JvmStatic
    fun currentSession(): MeldelorSession? = sessionManager.currentSession()

    /** 清除会话；未初始化时不做任何事。 */
    @JvmStatic
    fun logout() {
        // Reads the field directly instead of runtime, so calling logout before initialize does
        // not throw.
        current?.sessionManager?.logout()
    }

    /**
     * 本地清缓存：IM 缓存 + `cache.db` 负载缓存 + App Config 磁盘快照。
     * 同步执行，返回 [MeldelorCacheClearResult] 回显各项清除数量。
     *
     * @throws IllegalStateException 未先调用 [initialize]。
     */
    @JvmStatic
    fun clearCache(context: Context): MeldelorCacheClearResult {
        // Read once so that every step below uses the same runtime, even if another thread
        // re-initializes meanwhile.
        val rt = runtime
        val appCtx = context.applicationContext
        // IM 缓存：优先走宿主安装的 hook（同时回报花名册是否已清）；未安装时直接擦 core 库。
        val (imStats, rosterCleared) = MeldelorCacheHooks.clearImViaHook() ?: run {
            val core: CoreDatabase? = MeldelorDatabases.openCoreOrNull(appCtx)
            val stats = if (core != null) {
                try {
                    ImCacheWipe.wipe(core, null)
                } finally {
                    // The finally block closes the database even if the wipe throws; the exception
                    // still propagates and aborts clearCache.
                    core.close()
                }
            } else {
                ImCacheWipeStats(0, 0, 0, 0)
            }
            // The direct wipe never reports the roster as cleared.
            stats to false
        }
        val cacheDb: CacheDatabase? = MeldelorDatabases.openCacheOrNull(appCtx)
        val payloadCleared = if (cacheDb != null) {
            try {
                cacheDb.payloadCache().deleteAll()
            } finally {
                cacheDb.close()
            }
        } else {
            0
        }
        // A failure here is reported as false rather than thrown, unlike failures in the IM and
        // payload steps.
        val appConfigCleared = runCatching { rt.appConfigService.clearDiskSnapshot() }
            .getOrDefault(false)

        // Payload counts are summed: 3 entries from the IM wipe plus 5 from cache.db are reported
        // as 8.
        return MeldelorCacheClearResult(
            imStats.syncedEventsCleared,
            imStats.roomsCleared,
            imStats.payloadEntriesCleared + payloadCleared,
            appConfigCleared,
            rosterCleared,
            imStats.pendingSendsPreserved,
        )
    }

    /** 可选：接入宿主图片加载。 */
    @JvmStatic
    fun setImageLoader(loader: MeldelorImageLoader?) = MeldelorImages.install(loader)

    /** 可选：接入宿主埋点桥。 */
    @JvmStatic
    fun setAnalytics(analytics: MeldelorAnalytics?) = MeldelorAnalyticsHub.install(analytics)

    /** 设置宿主 Locale，用于业务 UI 文案语言。 */
    @JvmStatic
    fun setLocale(locale: Locale?) = HostLocales.install(locale)

    /** 当前 App Config。 */
    @JvmStatic
    fun appConfig(): MeldelorAppConfig = MeldelorAppConfigs.current()

    /** 刷新 App Config；[force] 为 true 时强制刷新。 */
    @JvmStatic
    @JvmOverloads
    fun refreshAppConfig(force: Boolean = false): MeldelorAppConfig = runtime.appConfigService.refresh(force)

    /** 在后台刷新 App Config。 */
    @JvmStatic
    fun refreshAppConfigInBackground() = runtime.appConfigService.refreshInBackground()

    /** 仅测试：清空进程内单例、App Config 与宿主 Locale。 */
    internal fun resetForTest() {
        // Only this object's field is cleared under the lock; the MeldelorCore registry keeps its
        // entries.
        synchronized(this) { current = null }
        MeldelorAppConfigs.reset()
        HostLocales.install(null)
    }
}
