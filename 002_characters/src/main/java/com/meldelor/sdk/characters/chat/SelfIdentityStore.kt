/*
 * Holds one own-user id per userKey; load may return null.
 */
package com.meldelor.sdk.characters.chat

/**
 * Per-user store of the caller's own user id, namespaced by userKey.
 */
internal interface SelfIdentityStore {
    fun load(userKey: String): String?
    fun save(userKey: String, userId: String)
}
