package com.meldelor.sdk.catalog.danmaku

/**
 * The two flat ARGB colors of a cue's character pill: its fill and its
 * stroke.
 */
data class DanmakuPillStyle(
    val fillArgb: Int,
    val strokeArgb: Int,
)
