package com.meldelor.sdk.core.auth

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 用 app 凭证 + userId 向我方换会话：`POST /v1/auth/session`。
 *
 * 请求 `{"appId","appSecret","userId"}`；响应信封 `{code,message,data:{accessToken,expiresIn,userId,isGuest}}`。
 * `code != 0` 抛 [MeldelorAuthException]（码见 [MeldelorAuthErrorCodes]）；传输失败抛 [IOException]。
 */
class AuthService(
    private val client: OkHttpClient,
    baseUrl: String,
    private val clock: () -> Long,
) {
    private val url: String = baseUrl.trimEnd('/') + PATH

    fun login(appId: String, appSecret: String, userId: String): MeldelorSession {
        val body = JSONObject()
            .put("appId", appId)
            .put("appSecret", appSecret)
            .put("userId", userId)
            .toString()
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON_MEDIA_TYPE)).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val envelope = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw MeldelorAuthException(-1, response.code, text.take(200), e)
            }
            val code = envelope.optInt("code", -1)
            val data = envelope.optJSONObject("data")
            if (!response.isSuccessful || code != 0 || data == null) {
                throw MeldelorAuthException(code, response.code, envelope.optString("message", ""))
            }
            return MeldelorSession(
                accessToken = data.getString("accessToken"),
                expiresInSeconds = data.getLong("expiresIn"),
                user = MeldelorUser(id = data.optString("userId", userId), isGuest = data.optBoolean("isGuest", false)),
                obtainedAtEpochMs = clock(),
            )
        }
    }

    private companion object {
        const val PATH = "/v1/auth/session"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
