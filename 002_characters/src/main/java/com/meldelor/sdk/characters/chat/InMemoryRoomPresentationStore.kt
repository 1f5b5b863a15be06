/*
 * Keeps each user's room presentations in memory, keyed by room id, and locks the outer map on
 * every call.
 */
package com.meldelor.sdk.characters.chat

internal class InMemoryRoomPresentationStore : RoomPresentationStore {
  private val byUser = HashMap<String, MutableMap<String, RoomPresentation>>()

  override fun load(userKey: String): Map<String, RoomPresentation> {
    synchronized(byUser) {
      // Returns a copy, so the caller's map does not change on later upserts.
      return byUser[userKey]?.toMap() ?: emptyMap()
    }
  }

  override fun upsert(userKey: String, rows: Map<String, RoomPresentation>) {
    // Empty rows return early, so no empty per-user map is ever created.
    if (rows.isEmpty()) return
    synchronized(byUser) {
      val existing = byUser.getOrPut(userKey) { HashMap() }
      existing.putAll(rows)
    }
  }

  override fun clear(userKey: String) {
    synchronized(byUser) {
      byUser.remove(userKey)
    }
  }
}
