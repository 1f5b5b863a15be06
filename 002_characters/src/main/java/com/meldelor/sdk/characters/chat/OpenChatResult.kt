package com.meldelor.sdk.characters.chat

/** Result of opening a chat: the room to enter plus the quota snapshot. */
data class OpenChatResult(
    val roomId: String,
    val characterId: String,
    val created: Boolean,
    val displayName: String,
    val quota: ChatQuota?,
    val context: ChatContext,
    /** The room variant. Defaults to [ChatRoomKind.UNKNOWN]. */
    val kind: ChatRoomKind = ChatRoomKind.UNKNOWN,
    /** The server-supplied header label for this room, or null when none was supplied. */
    val serverDisplayName: String? = null,
)
