/*
 * Returns 0 when the avatar URL has non-blank text; otherwise OFFICIAL and SYSTEM rooms get their
 * configured icon, and other kinds get 0.
 */
@file:JvmName("InboxAvatarFallbacksKt")

package com.meldelor.sdk.characters.chat

internal fun inboxAvatarFallbackIconRes(
  kind: ChatRoomKind,
  avatarUrl: String?,
  fallbacks: InboxAvatarFallbacks,
): Int {
  if (!avatarUrl.isNullOrBlank()) return 0
  return when (kind) {
    ChatRoomKind.OFFICIAL -> fallbacks.officialIconResId
    ChatRoomKind.SYSTEM -> fallbacks.systemIconResId
    else -> 0
  }
}
