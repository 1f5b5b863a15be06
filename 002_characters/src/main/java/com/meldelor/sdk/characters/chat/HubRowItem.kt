/*
 * One row of the character hub, the room list and the role picker: who the character is, the
 * room's preview and unread state, and the row's presentation flags. Rows without a room have a
 * null roomId and chatted false.
 */
package com.meldelor.sdk.characters.chat

import androidx.annotation.DrawableRes

data class HubRowItem(
    val characterId: String,
    val roomId: String?,
    val name: String,
    val avatarUrl: String?,
    val avatarInitial: String,
    val preview: String,
    val unread: Int,
    val hasUnread: Boolean,
    val chatted: Boolean,
    val roomKind: ChatRoomKind = ChatRoomKind.UNKNOWN,
    val typing: Boolean = false,
    val previewTimeText: String = "",
    val showChattedChip: Boolean = false,
    @DrawableRes val systemFallbackIconRes: Int = 0,
    val hiddenFromRoomList: Boolean = false,
    val hasDraft: Boolean = false,
    val sendMarker: ChatSendMarker = ChatSendMarker.NONE,
)
