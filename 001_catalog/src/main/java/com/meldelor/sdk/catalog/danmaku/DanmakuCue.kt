package com.meldelor.sdk.catalog.danmaku

/**
 * One danmaku cue — a comment scheduled to appear on screen at a given time.
 *
 * @param id             Stable identifier of the cue.
 * @param characterId    Who the comment is from. Drives the avatar initial.
 * @param kind           [DanmakuKind.AGENT] or [DanmakuKind.REGULAR].
 * @param text           The comment text.
 * @param appearAtMs     Episode timestamp (ms) at which the cue starts.
 * @param durationMs     How long (ms) the cue stays visibly on-screen.
 * @param weight         Relative importance of the cue.
 * @param avatarUrl      Optional avatar URL. Null when absent.
 * @param highlight      Optional tap-to-navigate target.
 */
data class DanmakuCue(
    val id: String,
    val characterId: String,
    val kind: DanmakuKind,
    val text: String,
    val appearAtMs: Long,
    val durationMs: Long,
    val weight: Int,
    val avatarUrl: String? = null,
    /**
     * Optional tap-to-navigate payload. Null when the cue has no target.
     */
    val highlight: DanmakuTapTarget? = null,
) {
    /** True while the cue should be on screen at [positionMs]. */
    fun isOnScreenAt(positionMs: Long): Boolean =
        positionMs in appearAtMs until (appearAtMs + durationMs)
}
