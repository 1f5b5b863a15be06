/*
 * Typing state for one character; NONE is the inactive default.
 */
package com.meldelor.sdk.characters.chat

data class TypingIndicator(
    val active: Boolean,
    val characterId: String,
) {
    companion object {
        val NONE = TypingIndicator(active = false, characterId = "")
    }
}
