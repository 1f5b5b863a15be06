package com.meldelor.sdk.characters.ui

import com.meldelor.sdk.characters.chat.ChatSuggestedChip

/** Grouped suggested chips, optionally under a section title. */
data class SuggestedChipsGroup(
    val chips: List<ChatSuggestedChip>,
    val title: String?,
)
