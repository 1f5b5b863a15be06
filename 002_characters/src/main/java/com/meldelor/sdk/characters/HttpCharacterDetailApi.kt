/*
 * Fetches one character's detail and sets its like or favorite state over HTTP. Every call goes
 * through get or put into execute, which unwraps an optional code/message/data envelope, reports
 * failures to FeatureAvailability and throws CharacterDetailApiException. The public methods then
 * map the returned data object, falling back to the requested state when a field is absent.
 */
package com.meldelor.sdk.characters

import com.meldelor.sdk.core.net.FeatureAvailability
import com.meldelor.sdk.core.net.MeldelorApiError
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Real [CharacterDetailApi] over `/v1/characters/{id}`. Optional envelope:
 * non-zero `code` or non-2xx `HTTP` throws with the server `message`.
 */
public class HttpCharacterDetailApi(
    private val client: OkHttpClient,
    baseUrl: String,
) : CharacterDetailApi {
    /**
     * Trailing slashes are trimmed so appending "/v1/characters" never produces a double slash.
     */
    private val base = baseUrl.trimEnd('/')

    override fun detail(characterId: String): CharacterDetail {
        val data = get("$base/v1/characters/$characterId")
        return characterDetailFrom(data, characterId)
    }

    override fun setLiked(characterId: String, liked: Boolean): CharacterReaction {
        val data =
            put(
                "$base/v1/characters/$characterId/like",
                JSONObject().put("liked", liked),
            )
        // When data has no "liked" field, the requested value is echoed back and the count becomes
        // UNKNOWN_COUNT.
        return CharacterReaction(
            if (data.has("liked")) data.optBoolean("liked", liked) else liked,
            data.optInt("likeCount", UNKNOWN_COUNT),
        )
    }

    override fun setFavorited(characterId: String, favorited: Boolean): CharacterReaction {
        val data =
            put(
                "$base/v1/characters/$characterId/favorite",
                JSONObject().put("favorited", favorited),
            )
        return CharacterReaction(
            if (data.has("favorited")) data.optBoolean("favorited", favorited) else favorited,
            data.optInt("favoriteCount", UNKNOWN_COUNT),
        )
    }

    private fun get(url: String): JSONObject =
        execute(Request.Builder().url(url).get().build())

    private fun put(url: String, payload: JSONObject): JSONObject =
        execute(
            Request.Builder()
                .url(url)
                .put(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build(),
        )

    private fun execute(request: Request): JSONObject =
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A blank or unparseable body leaves root null, which makes code -1 below, so even a
            // 2xx response without a JSON body throws.
            val root = if (text.isNotBlank()) runCatching { JSONObject(text) }.getOrNull() else null
            // A successful JSON body with no "code" field defaults to 0, which is what makes the
            // envelope optional.
            val code = root?.optInt("code", if (resp.isSuccessful) 0 else -1) ?: -1
            if (!resp.isSuccessful || code != 0) {
                val message = root?.optString("message").orEmpty()
                    .ifBlank { "character detail http ${resp.code}" }
                FeatureAvailability.record(FeatureAvailability.Features.CHARACTERS, MeldelorApiError(resp.code, code, message))
                throw CharacterDetailApiException(resp.code, code, message)
            }
            // Without a "data" object the body itself is the payload, so an unwrapped answer keeps
            // its fields and callers fall back to defaults only for what is absent.
            root?.optJSONObject("data") ?: root ?: JSONObject()
        }

    public companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Convention: -1 means the server didn't report a count. */
        const val UNKNOWN_COUNT = -1
    }
}
