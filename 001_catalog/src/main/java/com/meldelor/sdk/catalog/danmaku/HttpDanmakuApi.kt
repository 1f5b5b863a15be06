/*
 * Fetches an episode's danmaku over HTTP and hands the JSON payload to DanmakuParser.
 * episodeDanmaku builds the URL and maps transport errors, and execute unwraps the response
 * envelope. Every failure reaches callers as DanmakuUnavailableException.
 */
package com.meldelor.sdk.catalog.danmaku

import com.meldelor.sdk.core.net.MeldelorApiError
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal class HttpDanmakuApi(
    private val client: OkHttpClient,
    baseUrl: String,
    private val warn: (String) -> Unit = {},
) : DanmakuApi {
    private val base = baseUrl.trimEnd('/')

    override fun episodeDanmaku(
        episodeId: String,
        dramaId: String?,
        regularLanes: Int,
        danmakuSpeed: Float,
    ): DanmakuTimeline {
        val id = episodeId.trim()
        require(id.isNotEmpty()) { "episodeId required" }
        // The id "e1" gives the base plus /v1/episodes/e1/danmaku. The dramaId is trimmed, and a
        // null or blank one adds no query parameter.
        val url = ("$base/v1/episodes".toHttpUrlOrNull()
            ?: throw DanmakuUnavailableException("bad api base url: $base"))
            .newBuilder()
            .addPathSegment(id)
            .addPathSegment("danmaku")
            .apply { dramaId?.trim()?.takeIf { it.isNotEmpty() }?.let { addQueryParameter("dramaId", it) } }
            .build()
        val data = try {
            execute(Request.Builder().url(url).get().build())
        } catch (e: DanmakuUnavailableException) {
            throw e
        } catch (e: IOException) {
            throw DanmakuUnavailableException("danmaku transport failed: ${e.message}", cause = e)
        }
        return DanmakuParser.parse(data, id, dramaId, regularLanes, warn, danmakuSpeed)
    }

    private fun execute(request: Request): JSONObject {
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val root = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
            // A missing or unparsable body counts as code -1. A parsed body with no code field
            // defaults to 0 on HTTP success, so a 200 carrying code 3 still fails.
            val code = root?.optInt("code", if (resp.isSuccessful) 0 else -1) ?: -1
            if (!resp.isSuccessful || code != 0) {
                val message = root?.optString("message").orEmpty()
                throw DanmakuUnavailableException(
                    "danmaku http ${resp.code} code=$code $message".trim(),
                    error = MeldelorApiError(resp.code, code, message),
                )
            }
            // A successful response with no data object gives the parser an empty JSONObject.
            return root?.optJSONObject("data") ?: JSONObject()
        }
    }
}
