/*
 * Wraps a scheduled DanmakuCue with the lane and progress it is drawn at, and derives display
 * choices from the cue alone: whether it can be tapped, its avatar initial, its pill colour and
 * whether an avatar shows. Each is recomputed on every read, so it follows the cue's fields and
 * never depends on lane or progress.
 */
package com.meldelor.sdk.catalog.danmaku

/**
 * One on-screen cue with its assigned lane and live animation progress.
 *
 * @param cue      The underlying [DanmakuCue].
 * @param lane     Lane index this card is rendered in.
 * @param progress Current animation progress of the card.
 */
data class DanmakuItem(
    val cue: DanmakuCue,
    val lane: Int,
    val progress: Float,
) {
    /**
     * True when [cue.highlight] is non-null — i.e. this cue has a tap-to-navigate
     * payload.
     */
    val isHighlight: Boolean get() = cue.highlight != null

    /**
     * Single-character upper-case avatar initial derived from [cue.characterId],
     * or an empty string when the trimmed id is empty.
     */
    val avatarInitial: String
        get() = cue.characterId.trim().firstOrNull()?.uppercase() ?: ""

    /**
     * The pill colour for this cue: [DANMAKU_PILL_PURPLE] or [DANMAKU_PILL_GREEN]
     * for agent cues (deterministic by characterId hash), [DANMAKU_PILL_REGULAR]
     * for all other kinds.
     */
    val pillStyle: DanmakuPillStyle
        get() = when (cue.kind) {
            // floorMod keeps the result at 0 or 1 even for a negative hash, so a hash of -4 gives
            // 0 (purple) and -3 gives 1 (green). String hashing is deterministic, so a characterId
            // always gets the same colour.
            DanmakuKind.AGENT ->
                if (Math.floorMod(cue.characterId.hashCode(), 2) == 0) DANMAKU_PILL_PURPLE
                else DANMAKU_PILL_GREEN
            else -> DANMAKU_PILL_REGULAR
        }

    /**
     * True when an avatar/initial should be shown alongside the text:
     * whenever an avatar URL is present, or for agent cues with a non-empty initial.
     */
    val showsAvatar: Boolean
        get() = !cue.avatarUrl.isNullOrEmpty() ||
            (cue.kind == DanmakuKind.AGENT && avatarInitial.isNotEmpty())
}
