/*
 * Persistence contract for room presentations, keyed first by userKey and then by room id.
 */
package com.meldelor.sdk.characters.chat

/**
 * Per-user cache of every known room's chip/menu content, namespaced by
 * userKey.
 */
internal interface RoomPresentationStore {
    fun load(userKey: String): Map<String, RoomPresentation>

    fun upsert(userKey: String, rows: Map<String, RoomPresentation>)

    fun clear(userKey: String)
}
