/*
 * Builds a one-event JSON batch for a notification click and POSTs it synchronously through the
 * injected OkHttpClient. The URL is fixed at construction, so each report call only assembles the
 * body, sends it and checks the response. Success needs both a 2xx status and an envelope code of
 * 0, and any other outcome surfaces as an IOException for the caller to retry.
 */
package com.meldelor.sdk.core.push

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * [PushOpenApi] 的生产实现：向 `POST /v1/telemetry/events` 回报一条固定形态的 `push_open` 点击事件。
 * 响应信封中 `code != 0` 或 HTTP 非 2xx 即失败。
 *
 * 事件体：
 * `{"events":[{"eventId","name":"push_open","tsClient","platform":"android",
 *  "props":{"type","source":"host"}}]}`
 */
class HttpPushOpenApi(
    private val client: OkHttpClient,
    baseUrl: String,
) : PushOpenApi {
    private val url: String = baseUrl.trimEnd('/') + PATH

    override fun report(
        eventId: String,
        type: String,
    ) {
        val event =
            JSONObject()
                .put("eventId", eventId)
                .put("name", EVENT_NAME)
                .put("tsClient", System.currentTimeMillis())
                .put("platform", PLATFORM)
                .put(
                    "props",
                    JSONObject().put("type", type).put("source", SOURCE_HOST),
                )
        val payload = JSONObject().put("events", JSONArray().put(event)).toString()

        val request =
            Request.Builder()
                .url(url)
                .post(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

        // execute blocks and can itself throw IOException before any response exists; use closes
        // the response even when the check below throws.
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            val code = envelopeCode(bodyText)
            // A 200 reply whose body lacks a code, or is not JSON, yields -1 and still fails; only
            // the first 200 characters of the body go into the message.
            if (response.code !in 200..299 || code != 0) {
                throw IOException(
                    "推送点击回报失败：http=${response.code} code=$code body=${bodyText.take(200)}",
                )
            }
        }
    }

    /** 读取响应信封的 `code`；无法解析时为 -1。 */
    private fun envelopeCode(bodyText: String): Int =
        try {
            JSONObject(bodyText).optInt("code", -1)
        } catch (_: JSONException) {
            -1
        }

    private companion object {
        const val PATH = "/v1/telemetry/events"
        const val EVENT_NAME = "push_open"
        const val PLATFORM = "android"
        const val SOURCE_HOST = "host"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
