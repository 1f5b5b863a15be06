/*
 * One joined room's id and kind, with an optional name, avatar and repliability.
 */
package com.meldelor.sdk.characters.chat

data class JoinedRoomKind(
  val roomId: String,
  val kind: ChatRoomKind,
  val displayName: String? = null,
  val avatarUrl: String? = null,
  val repliability: RoomRepliability? = null,
)
