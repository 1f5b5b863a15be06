/*
 * Pairs a value with an optional expiry time in milliseconds.
 */
package com.meldelor.sdk.characters.chat

internal interface ExpiringSnapshot<T> {
    val value: T
    val expiresAtMs: Long?
}
