package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.core.sync.QuickMenuItem
import com.meldelor.sdk.core.sync.SuggestedChip

/**
 * A room's last-known chip/menu content: suggested chips with an optional
 * title, plus the quick menu.
 */
data class RoomPresentation(
    val chips: List<SuggestedChip> = emptyList(),
    val chipsTitle: String? = null,
    val quickMenu: List<QuickMenuItem> = emptyList(),
)
