/*
 * Remembers one trimmed user id per user key in memory and locks the map on every call.
 */
package com.meldelor.sdk.characters.chat

internal class InMemorySelfIdentityStore : SelfIdentityStore {
  private val byUser = HashMap<String, String>()

  override fun load(userKey: String): String? {
    synchronized(byUser) {
      return byUser[userKey]
    }
  }

  override fun save(userKey: String, userId: String) {
    val value = userId.trim()
    // Blank ids are ignored, so any earlier stored value is kept.
    if (value.isEmpty()) return
    synchronized(byUser) {
      byUser[userKey] = value
    }
  }
}
