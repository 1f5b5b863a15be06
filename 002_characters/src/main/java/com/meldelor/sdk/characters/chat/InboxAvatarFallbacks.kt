package com.meldelor.sdk.characters.chat

/**
 * Drawable resources for inbox avatar slots when the avatar URL is blank.
 *
 * Pass 0 for a slot to omit the fallback icon.
 */
data class InboxAvatarFallbacks(
  val officialIconResId: Int = 0,
  val systemIconResId: Int = 0,
)
