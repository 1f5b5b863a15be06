/*
 * Wraps a CharacterSummary with detail-screen fields, and id, name and avatarUrl always read
 * through to that summary. from() seeds portrait, about, liked state and like count from the
 * summary. It leaves headline, tags, featured series and favorite fields at their defaults.
 */
package com.meldelor.sdk.characters

import org.json.JSONArray
import org.json.JSONObject

data class CharacterDetail(
    val summary: CharacterSummary,
    val portraitUrl: String = "",
    val roleBadge: String = "",
    val fansLabel: String = "",
    val headline: String = "",
    val subheadline: String = "",
    val about: String = "",
    val tags: List<String> = emptyList(),
    val featuredSeries: List<CharacterFeaturedSeries> = emptyList(),
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
    val likeCount: Int = 0,
    val favoriteCount: Int = 0,
) {
    val id: String get() = summary.id
    val name: String get() = summary.name
    val avatarUrl: String? get() = summary.avatarUrl

    companion object {
        /**
         * Exposes from to Java callers as a static method.
         */
        @JvmStatic
        fun from(summary: CharacterSummary): CharacterDetail =
            CharacterDetail(
                summary = summary,
                portraitUrl = summary.portraitUrl,
                about = summary.about,
                isLiked = summary.isLiked,
                likeCount = summary.likeCount,
            )
    }
}

/*
 * Turns JSON payloads into character summary and detail models. characterDetailFrom first builds a
 * summary through characterSummaryFrom, using the requested id as the fallback. It then copies the
 * portrait, about, like and favorite values from that summary and reads the other detail fields
 * from the same object. Every string read goes through stringOrNull, so a blank value or the text
 * "null" falls through to the next key or to the default. The featuredSeries array is parsed
 * twice: once by title into the summary's FeaturedSeries, and once by dramaId into the detail's
 * series cards.
 */
internal fun characterSummaryFrom(raw: JSONObject, fallbackId: String? = null): CharacterSummary? {
    // The id comes from "id", then "character_id", then fallbackId. The function returns null only
    // when all three are absent, as with {"name":"A"} and no fallback.
    val id = raw.stringOrNull("id") ?: raw.stringOrNull("character_id") ?: fallbackId ?: return null
    return CharacterSummary(
        id = id,
        name = raw.stringOrNull("name") ?: id,
        avatarUrl = raw.stringOrNull("avatarUrl")
            ?: raw.stringOrNull("avatarLockUrl")
            ?: raw.stringOrNull("avatar_url"),
        portraitUrl = raw.stringOrNull("portraitUrl") ?: "",
        about = raw.stringOrNull("description") ?: raw.stringOrNull("about") ?: "",
        likeCount = raw.optInt("likeCount", 0),
        isLiked = raw.optBoolean("isLiked", false),
        roleType = raw.stringOrNull("roleType"),
        favoriteCount = raw.optInt("favoriteCount", 0),
        featuredSeries = raw.objects("featuredSeries").mapNotNull { featuredSeriesFrom(it) },
    )
}

private fun featuredSeriesFrom(raw: JSONObject): FeaturedSeries? {
    // An entry without a usable title is dropped by the caller's mapNotNull. A missing
    // totalEpisodes becomes 0.
    val title = raw.stringOrNull("title") ?: return null
    return FeaturedSeries(title, raw.optInt("totalEpisodes", 0))
}

internal fun characterDetailFrom(data: JSONObject, requestedId: String): CharacterDetail {
    // Because requestedId is the fallback, the summary's id is the payload's own id when one is
    // present and requestedId otherwise.
    val summary = characterSummaryFrom(data, requestedId)
        ?: CharacterSummary(
            id = requestedId,
            name = data.stringOrNull("name") ?: requestedId,
        )
    return CharacterDetail(
        summary = summary,
        portraitUrl = summary.portraitUrl,
        roleBadge = data.stringOrNull("roleBadge") ?: "",
        fansLabel = data.stringOrNull("fansLabel") ?: "",
        headline = data.stringOrNull("headline") ?: "",
        subheadline = data.stringOrNull("subheadline") ?: "",
        about = summary.about,
        tags = data.strings("tags"),
        featuredSeries = data.objects("featuredSeries").mapNotNull { seriesFrom(it) },
        isLiked = summary.isLiked,
        isFavorited = data.optBoolean("isFavorited", false),
        likeCount = summary.likeCount,
        favoriteCount = summary.favoriteCount,
    )
}

private fun seriesFrom(raw: JSONObject): CharacterFeaturedSeries? {
    // A card without a dramaId is dropped. A missing episodeId defaults to "ep_1". The tagline
    // falls back to synopsis, and likesLabel falls back to heatLabel.
    val dramaId = raw.stringOrNull("dramaId") ?: return null
    return CharacterFeaturedSeries(
        dramaId = dramaId,
        episodeId = raw.stringOrNull("episodeId") ?: "ep_1",
        title = raw.stringOrNull("title") ?: "",
        coverUrl = raw.stringOrNull("coverUrl") ?: "",
        tagline = raw.stringOrNull("tagline") ?: raw.stringOrNull("synopsis") ?: "",
        likesLabel = raw.stringOrNull("likesLabel") ?: raw.stringOrNull("heatLabel") ?: "",
    )
}

internal fun JSONObject.stringOrNull(key: String): String? {
    // optString gives "" for a missing key and the text "null" for a JSON null, so both count as
    // absent.
    val value = optString(key)
    return value.takeIf { it.isNotBlank() && it != "null" }
}

private fun JSONObject.strings(key: String): List<String> {
    val array: JSONArray = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).takeIf { value -> value.isNotBlank() && value != "null" } }
}

private fun JSONObject.objects(key: String): List<JSONObject> {
    val array: JSONArray = optJSONArray(key) ?: return emptyList()
    // optJSONObject yields null for an entry that is not an object, and mapNotNull skips it.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}
