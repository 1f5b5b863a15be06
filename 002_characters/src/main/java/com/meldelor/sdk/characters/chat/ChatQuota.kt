/*
 * Models one character's message quota and whether it is used up.
 */
package com.meldelor.sdk.characters.chat

/**
 * Per-character message quota. An `unlimited` quota is never exhausted, whatever `remaining` says.
 */
data class ChatQuota(
    val characterId: String,
    val remaining: Int,
    val unlimited: Boolean,
) {
    /**
     * Negative remaining also counts as exhausted.
     */
    val exhausted: Boolean
        get() = !unlimited && remaining <= 0
}
