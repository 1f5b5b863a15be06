/*
 * Keeps each user key's pending grants in memory and locks the map on every call.
 */
package com.meldelor.sdk.characters.chat

internal class InMemoryPendingGrantStore : PendingGrantStore {
  private val byUser = HashMap<String, List<PendingChatQuotaGrant>>()

  override fun load(userKey: String): List<PendingChatQuotaGrant> {
    synchronized(byUser) {
      return byUser[userKey] ?: emptyList()
    }
  }

  override fun save(userKey: String, grants: List<PendingChatQuotaGrant>) {
    synchronized(byUser) {
      // Saving an empty list drops the key, so load then falls back to emptyList.
      if (grants.isEmpty()) byUser.remove(userKey) else byUser[userKey] = grants.toList()
    }
  }
}
