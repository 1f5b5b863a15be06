/*
 * Persists one cached config per appId as a JSON string produced by AppConfigCodec; load yields
 * null when nothing is stored or when decoding throws JSONException, and deletes the bad entry in
 * that second case. Writes go through apply, so a load right after save in the same process reads
 * the in-memory value even before the disk write finishes.
 */
package com.meldelor.sdk.core.config

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException

/**
 * [AppConfigStore] 的默认实现: 把运行时配置快照(JSON)作为单条键值写入独立的
 * `SharedPreferences` 文件 [PREFS_NAME].
 *
 * 每个 app 一个键 `app_config__<appId>`, 多 app 互不干扰。写入用 `apply()`,
 * 不会阻塞调用线程.
 */
class SharedPreferencesAppConfigStore(
    private val prefs: SharedPreferences,
) : AppConfigStore {
    override fun load(appId: String): CachedAppConfig? {
        val raw = prefs.getString(prefKey(appId), null) ?: return null
        return try {
            AppConfigCodec.decode(raw)
        } catch (e: JSONException) {
            // 损坏的缓存: 清掉, 返回 null 让调用方走"无缓存"路径.
            prefs.edit().remove(prefKey(appId)).apply()
            null
        }
    }

    override fun save(appId: String, cached: CachedAppConfig) {
        prefs.edit().putString(prefKey(appId), AppConfigCodec.encode(cached)).apply()
    }

    override fun clear(appId: String) {
        prefs.edit().remove(prefKey(appId)).apply()
    }

    /**
     * For appId "demo" the key is app_config__demo; all apps share the one file and are kept apart
     * only by this suffix.
     */
    private fun prefKey(appId: String): String = "app_config__$appId"

    companion object {
        /** SharedPreferences 文件名: meldelor_app_config. */
        const val PREFS_NAME = "meldelor_app_config"

        @JvmStatic
        fun create(context: Context): SharedPreferencesAppConfigStore = SharedPreferencesAppConfigStore(
            context.applicationContext.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE,
            ),
        )
    }
}
