/*
 * Derives display strings for hub rows and cards: subtitles, role labels and avatar initials, and
 * filters inbox rows. Initials come from the first renderable code point of a name, upper-cased
 * and cut to one code point.
 */
package com.meldelor.sdk.characters.chat

import java.util.Locale

/** Initial shown when a name has no renderable code point. */
const val AVATAR_INITIAL_FALLBACK = "?"

/** Upper bound for a roster load, in milliseconds. */
const val ROSTER_LOAD_TIMEOUT_MS = 25_000L

/**
 * A draft that is empty or only whitespace yields the last message preview instead.
 */
fun hubSubtitleOf(room: ChatRoom): String = room.draftText.takeIf { it.isNotBlank() } ?: room.lastMessagePreview

/**
 * Unknown or null role types map to null.
 */
fun roleTypeLabelOf(roleType: String?): String? = when (roleType) {
    "lead_male" -> "Male Lead"
    "lead_female" -> "Female Lead"
    "antagonist" -> "Antagonist"
    "supporting" -> "Supporting"
    else -> null
}

/**
 * For " émile" the space is skipped and "É" returned; empty or all-whitespace names give "?".
 */
fun avatarInitialOf(name: String): String {
    var i = 0
    while (i < name.length) {
        val cp = Character.codePointAt(name, i)
        if (isRenderableInitial(cp)) return upperFirstCodePoint(cp)
        // Advances by one or two chars so surrogate pairs are read whole.
        i += Character.charCount(cp)
    }
    return AVATAR_INITIAL_FALLBACK
}

/** Skips whitespace, unassigned, control, format, private-use and surrogate code points. */
private fun isRenderableInitial(codePoint: Int): Boolean {
    if (Character.isWhitespace(codePoint)) return false
    return when (Character.getType(codePoint)) {
        Character.UNASSIGNED.toInt(),
        Character.CONTROL.toInt(),
        Character.FORMAT.toInt(),
        Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt(),
        -> false
        else -> true
    }
}

private fun upperFirstCodePoint(codePoint: Int): String {
    val raw = String(Character.toChars(codePoint))
    val upper = raw.uppercase()
    // Uppercasing can expand a code point, as ß becomes SS, so only the first is kept.
    return if (upper.isEmpty()) raw else upper.substring(
        0,
        upper.offsetByCodePoints(0, 1),
    )
}

/** Keeps rows that were chatted in and are not hidden, newest first. */
fun filterHubInboxRows(
    rows: List<HubRowItem>,
    updatedAt: (HubRowItem) -> Long,
): List<HubRowItem> = rows.asSequence()
    .filter { it.chatted }
    .filter { !it.hiddenFromRoomList }
    .sortedByDescending(updatedAt)
    .toList()

/** Maximum number of discovery cards. */
const val HUB_DISCOVERY_MAX_CARDS = 3
