/*
 * Outcome of opening a room: pending, resolved with its open result, or failed with the cause.
 */
package com.meldelor.sdk.characters.chat

sealed interface ChatRoomResolution {
    data object Resolving : ChatRoomResolution
    data class Resolved(val opened: OpenChatResult) : ChatRoomResolution
    data class Failed(val error: Throwable) : ChatRoomResolution
}
