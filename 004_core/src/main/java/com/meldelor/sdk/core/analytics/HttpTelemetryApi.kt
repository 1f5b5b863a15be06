/*
 * Sends one batch of telemetry events as a single JSON POST and counts it as failed unless the
 * HTTP status is successful and the response envelope's code is 0. TelemetryPayload builds the
 * body, OkHttp runs the call synchronously on the caller's thread, and any failure surfaces as an
 * IOException carrying the status, code, batch size and first 200 body characters.
 */
package com.meldelor.sdk.core.analytics

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 真实上报：encode → POST …/v1/telemetry/events → 看信封错误码（≠0 算失败）。失败时抛 [IOException]。
 */
class HttpTelemetryApi(
    private val client: OkHttpClient,
    baseUrl: String,
    private val payload: TelemetryPayload,
) : TelemetryApi {

    /**
     * trimEnd drops every trailing slash, so a base ending in "/" or "//" joins PATH with exactly
     * one slash.
     */
    private val url: String = baseUrl.trimEnd('/') + PATH

    override fun send(events: List<TelemetryEvent>) {
        // An empty batch makes no network call and cannot fail.
        if (events.isEmpty()) return
        val body = payload.encode(events)
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // 信封错误码（≠0 算失败）
            val code = envelopeCode(text)
            if (!response.isSuccessful || code != 0) {
                throw IOException(
                    "埋点上报失败：http=${response.code} code=$code events=${events.size} body=${text.take(200)}",
                )
            }
        }
    }

    /**
     * optInt falls back to -1 when the key is absent or not numeric, and a body that is not a JSON
     * object also maps to -1, so either fails the check in send.
     */
    private fun envelopeCode(bodyText: String): Int = try {
        JSONObject(bodyText).optInt("code", -1)
    } catch (_: JSONException) {
        -1 // 解析不了 = 非信封 = 失败
    }

    companion object {
        const val PATH = "/v1/telemetry/events"
        /** 单批事件数上限。 */
        const val MAX_BATCH = 20
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
