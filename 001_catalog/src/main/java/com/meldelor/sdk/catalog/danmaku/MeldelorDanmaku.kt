/*
 * Public entry point that checks the catalog is ready and then builds a fresh HttpDanmakuApi on
 * every load call. The API uses the runtime's standard client and base URL.
 */
package com.meldelor.sdk.catalog.danmaku

import android.util.Log
import com.meldelor.sdk.catalog.MeldelorCatalog
import com.meldelor.sdk.core.Meldelor
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient

object MeldelorDanmaku {
    const val LOG_TAG = "MeldelorSdk"

    @JvmStatic
    @JvmOverloads
    fun load(
        episodeId: String,
        dramaId: String? = null,
        regularLanes: Int = DanmakuTimeline.DEFAULT_REGULAR_LANES,
        danmakuSpeed: Float = 1f,
    ): DanmakuTimeline {
        MeldelorCatalog.ensureReady()
        val rt = Meldelor.runtime
        return api(rt.httpClients.standard, rt.config.normalizedBaseUrl)
            .episodeDanmaku(episodeId, dramaId, regularLanes, danmakuSpeed)
    }

    /**
     * Parser warnings are sent to logcat under LOG_TAG.
     */
    @JvmStatic
    internal fun api(client: OkHttpClient, baseUrl: String): DanmakuApi =
        HttpDanmakuApi(client, baseUrl) { Log.w(LOG_TAG, it) }
}
