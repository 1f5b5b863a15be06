/*
 * The joined rooms list plus the optional notifications inbox; by default both are empty or null.
 */
package com.meldelor.sdk.characters.chat

data class JoinedRoomsSnapshot(
  val rooms: List<JoinedRoomKind> = emptyList(),
  val notifications: NotificationsInbox? = null,
)
