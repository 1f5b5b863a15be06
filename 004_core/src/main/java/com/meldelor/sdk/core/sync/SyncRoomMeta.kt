/*
 * Per-room metadata value; kind and displayName must be passed, while the other fields default to
 * null or empty lists.
 */
package com.meldelor.sdk.core.sync

data class SyncRoomMeta(
    val kind: String?,
    val displayName: String?,
    val hiddenFromRoomList: Boolean? = null,
    val suggestedChips: List<SuggestedChip> = emptyList(),
    val quickMenu: List<QuickMenuItem> = emptyList(),
    val suggestedChipsTitle: String? = null
)
