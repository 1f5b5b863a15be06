/*
 * Holds the character, touch point, hook text and drama/episode context of a tappable highlight
 * cue.
 */
package com.meldelor.sdk.catalog.danmaku

data class DanmakuTapTarget(
    val characterId: String,
    val touchpointId: String,
    val displayMode: String,
    val hookText: String,
    val avatarUrl: String?,
    val dramaId: String?,
    val episodeId: String?,
)
