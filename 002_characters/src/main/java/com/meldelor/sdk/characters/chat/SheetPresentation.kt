/*
 * Turns a list of role ids into role-picker rows plus matching character summaries, looking each
 * id up in roster and room maps keyed by character id. Both output lists keep the order and any
 * duplicates of roleIds, so they stay index-aligned.
 */
package com.meldelor.sdk.characters.chat

import com.meldelor.sdk.characters.CharacterSummary

/**
 * Builds the role picker for the given role ids. Names and avatars come from `roster`,
 * preview and unread state from the room of each character in `rooms`. Ids without a
 * roster entry fall back to the id with its first letter capitalized.
 */
@JvmOverloads
fun rolePickerDisplayOf(
    roleIds: List<String>,
    roster: List<CharacterSummary>,
    rooms: List<ChatRoom>,
    dramaId: String? = null,
    episodeId: String? = null,
    source: ChatSource = ChatSource.PLAYER,
): RolePickerDisplay {
    // associateBy keeps the last entry for each key, so a repeated id in roster or rooms resolves
    // to the later entry.
    val rosterIndex = roster.associateBy { it.id }
    val roomIndex = rooms.associateBy { it.characterId }

    val items = roleIds.map { charId ->
        val rosterEntry = rosterIndex[charId]
        val displayName = rosterEntry?.name ?: charId.replaceFirstChar { it.uppercase() }
        val room = roomIndex[charId]
        // With no room, the row has a null room id, an empty preview and zero unread, and is not
        // chatted; an unreadCount of 3 gives hasUnread true.
        HubRowItem(
            characterId = charId,
            roomId = room?.roomId,
            name = displayName,
            avatarUrl = rosterEntry?.avatarUrl,
            avatarInitial = avatarInitialOf(displayName),
            preview = room?.lastMessagePreview.orEmpty(),
            unread = room?.unreadCount ?: 0,
            hasUnread = (room?.unreadCount ?: 0) > 0,
            chatted = room != null,
        )
    }
    // Ids without a roster entry get a placeholder summary carrying the fallback name.
    val summaries = roleIds.map { charId ->
        rosterIndex[charId]
            ?: CharacterSummary(id = charId, name = charId.replaceFirstChar { it.uppercase() })
    }
    return RolePickerDisplay(
        items,
        dramaId,
        episodeId,
        source,
        summaries,
    )
}
