/*
 * Unread state of the notifications room; the count and the flag are separate and both default to
 * none.
 */
package com.meldelor.sdk.characters.chat

data class NotificationsInbox(
  val roomId: String,
  val unreadCount: Int = 0,
  val hasUnread: Boolean = false,
)
