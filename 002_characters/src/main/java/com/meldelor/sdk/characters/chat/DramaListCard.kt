/*
 * Turns a loosely typed drama.list card payload into a DramaListCardModel, skipping malformed
 * entries instead of failing.
 */
package com.meldelor.sdk.characters.chat

/**
 * Parses a `drama.list` card payload: an optional `title` and a list of
 * `items` of the shape `{ dramaId, title?, coverUrl?, episodeCount? }`.
 * Items without a non-blank string `dramaId` are dropped; a blank item
 * title falls back to the dramaId.
 */
const val WIRE_CARD_DRAMA_LIST: String = "drama.list"

fun dramaListCardFrom(payload: Map<String, Any?>): DramaListCardModel {
    // A missing, non-string or blank title becomes null.
    val title = (payload["title"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
    // A missing or non-list items value yields an empty list, so parsing still returns a model.
    val rawItems = payload["items"] as? List<*> ?: emptyList<Any?>()
    val items = rawItems.mapNotNull { raw ->
        val obj = raw as? Map<*, *> ?: return@mapNotNull null
        val dramaId = (obj["dramaId"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@mapNotNull null
        DramaListCardItem(
            dramaId = dramaId,
            title = (obj["title"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: dramaId,
            coverUrl = (obj["coverUrl"] as? String)?.trim()?.takeIf { it.isNotEmpty() },
            // A missing or non-positive count becomes null.
            episodeCount = (obj["episodeCount"] as? Number)?.toInt()?.takeIf { it > 0 },
        )
    }
    return DramaListCardModel(title = title, items = items)
}
