/*
 * Pairs a character id with a remaining count; the source defaults to AD.
 */
package com.meldelor.sdk.characters.chat

data class GrantResponse(
    val characterId: String,
    val remaining: Int,
    val source: QuotaGrantSource = QuotaGrantSource.AD,
)
