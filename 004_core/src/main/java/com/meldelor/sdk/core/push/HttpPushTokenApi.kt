/*
 * Sends the device token in one blocking PUT and accepts the result only when the status is 2xx
 * and the JSON envelope's code is 0. Everything else, including a network error from execute, ends
 * as an IOException. Request building and response checking follow the same steps as the click
 * reporter, differing only in verb, path and body.
 */
package com.meldelor.sdk.core.push

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * [PushTokenApi] 的生产实现：向 `PUT /v1/push/fcm-token` 上报当前设备 token，
 * body `{"token","platform":"android"}`；响应信封中 `code != 0` 或 HTTP 非 2xx 即失败。
 */
class HttpPushTokenApi(
    private val client: OkHttpClient,
    baseUrl: String,
) : PushTokenApi {
    private val url: String = baseUrl.trimEnd('/') + PATH

    override fun register(token: String) {
        // The token goes out exactly as passed in; no trimming or blank check happens here.
        val payload = JSONObject().put("token", token).put("platform", PLATFORM).toString()

        val request =
            Request.Builder()
                .url(url)
                .put(payload.toRequestBody(JSON_MEDIA_TYPE))
                .build()

        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            val code = envelopeCode(bodyText)
            // Example: a 204 reply with an empty body makes JSONObject("") throw, envelopeCode
            // returns -1, and the call fails despite the 2xx status.
            if (response.code !in 200..299 || code != 0) {
                throw IOException(
                    "fcm token 注册失败：http=${response.code} code=$code body=${bodyText.take(200)}",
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
        const val PATH = "/v1/push/fcm-token"
        const val PLATFORM = "android"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
