package com.meldelor.sdk.characters.chat

/**
 * Whether a room can currently take a text reply, with an optional reason
 * and hint when it cannot.
 */
data class RoomRepliability(
    val repliable: Boolean,
    val reason: String? = null,
    val hint: String? = null,
)
