/*
 * Each call returns a new random version-4 UUID string.
 */
package com.meldelor.sdk.characters.chat

import java.util.UUID

/**
 * Mints random purchase tokens for ChatQuota top-ups.
 */
object ChatQuotaPurchaseTokens {
    fun mint(): String = UUID.randomUUID().toString()
}
