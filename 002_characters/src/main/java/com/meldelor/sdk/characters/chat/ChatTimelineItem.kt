/*
 * Immutable chat timeline row; as a data class, equality and copy cover every constructor field,
 * including card and image, but not canCopy.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterCardDisplay

/**
 * Callers may omit avatarFallbackIconRes and canReport, which then default to 0 and false.
 */
data class ChatTimelineItem(
    val key: String,
    val fromMe: Boolean,
    val kind: TimelineItemKind,
    val body: String,
    val senderName: String,
    val avatarUrl: String?,
    val avatarInitial: String,
    val avatarFallbackIconRes: Int = 0,
    val showAiBadge: Boolean,
    val timeLabel: String,
    val sendState: SendState,
    val showResend: Boolean,
    val txnId: String?,
    val streamOrder: Long,
    val card: CharacterCardDisplay?,
    val image: ChatImageDisplay?,
    val canReport: Boolean = false
) {
    /**
     * Computed on each read, so an empty or whitespace-only body gives false.
     */
    val canCopy: Boolean get() = body.isNotBlank()
}
