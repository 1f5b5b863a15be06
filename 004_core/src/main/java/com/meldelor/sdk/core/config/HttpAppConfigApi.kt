/*
 * Performs one blocking GET against the config endpoint with OkHttp and turns the HTTP status into
 * an AppConfigFetch result or a MeldelorAppConfigException. fetch adds If-None-Match when an etag
 * is given and reads max-age and ETag once for every branch. Only a 2xx body goes to parse, which
 * unwraps the code/message/data envelope and builds values through AppConfigCodec.parseValues.
 * Network failures and unexpected statuses surface as the same exception type, told apart by
 * httpStatus.
 */
package com.meldelor.sdk.core.config

import com.meldelor.sdk.core.net.MeldelorApiError
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * [AppConfigApi] 的真实实现 —— OkHttp + `org.json`。
 *
 * - 2xx：解析 `{code,message,data}` 信封，`code != 0` 抛错；解析 `data` 为
 *   [MeldelorAppConfig]。
 * - 304：[AppConfigFetch.NotModified]（不读 body）。
 * - 403：[AppConfigFetch.Forbidden]。
 * - 其它：抛 [MeldelorAppConfigException]。
 */
class HttpAppConfigApi(
    private val client: OkHttpClient,
    baseUrl: String
) : AppConfigApi {

    private val url: String = baseUrl.trimEnd('/') + CONFIG_PATH

    override fun fetch(etag: String?): AppConfigFetch {
        // An empty etag is treated like null, so no conditional header is sent.
        val request = Request.Builder()
            .url(url)
            .get()
            .apply { if (!etag.isNullOrEmpty()) header(HEADER_IF_NONE_MATCH, etag) }
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val maxAgeMs = maxAgeMsOf(response.cacheControl.maxAgeSeconds)
                // Without an ETag header the request's own etag is carried forward, keeping the
                // cached identifier across 304 replies.
                val responseEtag = response.header(HEADER_ETAG) ?: etag
                when (response.code) {
                    304 -> AppConfigFetch.NotModified(responseEtag, maxAgeMs)
                    403 -> AppConfigFetch.Forbidden(maxAgeMs)
                    in 200..299 -> {
                        // A missing body becomes an empty string, which parse rejects as invalid
                        // JSON with code -1.
                        val bodyText = response.body?.string().orEmpty()
                        AppConfigFetch.Loaded(
                            config = parse(bodyText, response.code),
                            etag = responseEtag,
                            maxAgeMs = maxAgeMs
                        )
                    }
                    else -> throw MeldelorAppConfigException(
                        MeldelorApiError(
                            httpStatus = response.code,
                            code = errorCodeOf(response.body?.string().orEmpty()),
                            message = "config HTTP ${response.code}"
                        )
                    )
                }
            }
        } catch (e: MeldelorAppConfigException) {
            // Errors raised inside the block pass through unchanged; only IOException is wrapped,
            // with httpStatus 0.
            throw e
        } catch (e: IOException) {
            // 网络异常统一包装成 MeldelorAppConfigException。
            throw MeldelorAppConfigException(
                MeldelorApiError(httpStatus = 0, code = 0, message = e.message ?: "network error"),
                cause = e
            )
        }
    }

    private fun parse(bodyText: String, httpStatus: Int): MeldelorAppConfig {
        // message keeps only the first 200 characters of the body.
        val envelope = try {
            JSONObject(bodyText)
        } catch (e: JSONException) {
            throw MeldelorAppConfigException(
                MeldelorApiError(
                    httpStatus = httpStatus,
                    code = -1,
                    message = "配置响应不是合法 JSON：${bodyText.take(200)}"
                ),
                cause = e
            )
        }
        // A missing code defaults to -1, so an envelope without it counts as a business error.
        val bizCode = envelope.optInt("code", -1)
        if (bizCode != 0) {
            throw MeldelorAppConfigException(
                MeldelorApiError(
                    httpStatus = httpStatus,
                    code = bizCode,
                    message = envelope.optString("message", "config error")
                )
            )
        }
        val data = envelope.optJSONObject("data") ?: throw MeldelorAppConfigException(
            MeldelorApiError(httpStatus = httpStatus, code = bizCode, message = "配置响应缺少 data 字段")
        )
        return MeldelorAppConfig(
            version = data.optString("version", ""),
            updatedAt = data.optLong("updatedAt", 0L),
            values = AppConfigCodec.parseValues(data.optJSONObject("config"))
        )
    }

    private fun errorCodeOf(bodyText: String): Int = try {
        JSONObject(bodyText).optInt("code", -1)
    } catch (_: JSONException) {
        -1
    }

    /**
     * OkHttp reports -1 when max-age is absent; that and 0 fall back to 60 s, while max-age=300
     * gives 300000 ms.
     */
    private fun maxAgeMsOf(maxAgeSeconds: Int): Long =
        if (maxAgeSeconds > 0) TimeUnit.SECONDS.toMillis(maxAgeSeconds.toLong())
        else CachedAppConfig.DEFAULT_MAX_AGE_MS

    private companion object {
        const val CONFIG_PATH = "/v1/config"
        const val HEADER_IF_NONE_MATCH = "If-None-Match"
        const val HEADER_ETAG = "ETag"
    }
}
