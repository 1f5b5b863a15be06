/*
 * Loads the whole character roster by paging GET /v1/characters in steps of PAGE items and
 * deduplicating summaries by id. The private get unwraps the same optional envelope as the detail
 * client. It throws RosterApiException on a non-2xx status, a non-zero code, or a blank or
 * non-JSON body.
 */
package com.meldelor.sdk.characters

import com.meldelor.sdk.core.net.FeatureAvailability
import com.meldelor.sdk.core.net.MeldelorApiError
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Real [RosterApi] over `GET /v1/characters`. Optional envelope. */
public class HttpRosterApi(
    private val client: OkHttpClient,
    baseUrl: String,
) : RosterApi {
    private val base = baseUrl.trimEnd('/')

    override fun list(): List<CharacterSummary> {
        // The map keeps insertion order, so a repeated id keeps its first position while the later
        // summary replaces the value.
        val seen = linkedMapOf<String, CharacterSummary>()
        var offset = 0
        var page = 0
        // The loop fetches at most 10 pages, which is 1000 items, even if the server never signals
        // completion.
        while (page < 10) {
            val data = get("$base/v1/characters?limit=$PAGE&offset=$offset")
            val items: JSONArray = data.optJSONArray("items") ?: break
            if (items.length() == 0) break
            for (i in 0 until items.length()) {
                // Entries that are not objects, or that characterSummaryFrom maps to null, are
                // skipped but still advance the offset.
                val obj = items.optJSONObject(i) ?: continue
                characterSummaryFrom(obj)?.let { seen[it.id] = it }
            }
            offset += items.length()
            page++
            val total = data.optInt("total", seen.size)
            // Without a "total" field the default equals seen.size, so the loop stops after the
            // first page. With a total of 250, pages at offsets 0, 100 and 200 are fetched.
            if (seen.size >= total) break
        }
        return seen.values.toList()
    }

    private fun get(url: String): JSONObject {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val root = if (text.isNotBlank()) runCatching { JSONObject(text) }.getOrNull() else null
            val code = root?.optInt("code", if (resp.isSuccessful) 0 else -1) ?: -1
            if (!resp.isSuccessful || code != 0) {
                val message = root?.optString("message").orEmpty()
                    .ifBlank { "characters http ${resp.code}" }
                FeatureAvailability.record(FeatureAvailability.Features.CHARACTERS, MeldelorApiError(resp.code, code, message))
                throw RosterApiException(resp.code, code, message)
            }
            // Without a "data" object the body itself is the payload.
            return root?.optJSONObject("data") ?: root ?: JSONObject()
        }
    }

    private companion object {
        const val PAGE = 100
    }
}
