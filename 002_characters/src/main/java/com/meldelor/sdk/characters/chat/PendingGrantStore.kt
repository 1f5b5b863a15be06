package com.meldelor.sdk.characters.chat

/** Persistent storage of pending grants, partitioned by [userKey]. */
interface PendingGrantStore {

    /** All stored pending grants for [userKey]. */
    fun load(userKey: String): List<PendingChatQuotaGrant>

    /** Replace the stored pending grants for [userKey] with [grants]. */
    fun save(userKey: String, grants: List<PendingChatQuotaGrant>)
}
