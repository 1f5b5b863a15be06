/*
 * Carries a room's id, display name, character id and quota counts. kind defaults to UNKNOWN,
 * while repliability, suggested chips, their title and the quick menu default to null when not
 * supplied.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.QuickMenuItem
import com.meldelor.sdk.core.sync.SuggestedChip

public data class CreateRoomResponse(
    val roomId: String,
    val created: Boolean,
    val displayName: String,
    val characterId: String,
    val quotaRemaining: Int,
    val quotaUnlimited: Boolean,
    val kind: ChatRoomKind = ChatRoomKind.UNKNOWN,
    val repliability: RoomRepliability? = null,
    val suggestedChips: List<SuggestedChip>? = null,
    val suggestedChipsTitle: String? = null,
    val quickMenu: List<QuickMenuItem>? = null,
)
