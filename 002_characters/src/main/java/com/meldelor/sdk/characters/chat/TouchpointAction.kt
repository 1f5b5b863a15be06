/*
 * Models the outcome of resolving a touchpoint as one of four cases, so a when over this sealed
 * interface must cover each one.
 */
package com.meldelor.sdk.characters.chat

/** Resolved action for a touchpoint. */
sealed interface TouchpointAction {
    data class Sheet(val bubble: HotspotBubbleDisplay) : TouchpointAction
    data class InboxOnly(val characterId: String) : TouchpointAction
    data class AvatarBadge(val badge: AvatarBadgeSignal) : TouchpointAction
    data class Dropped(val touchpointId: String, val characterId: String) : TouchpointAction

    /**
     * Mode strings exist for three of the cases; Dropped has none.
     */
    companion object {
        const val MODE_SHEET = "sheet"
        const val MODE_INBOX_ONLY = "inbox_only"
        const val MODE_AVATAR_BADGE = "avatar_badge"
    }
}
