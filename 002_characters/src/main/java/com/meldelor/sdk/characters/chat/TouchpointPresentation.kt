/*
 * Turns a touchpoint hit into the action the host shows. The hit is first folded into a bubble
 * display, and only if that succeeds is the trimmed display mode matched to a badge, sheet or
 * inbox action. Fold warnings and unknown modes go to the same debug logger, tagged with the
 * touchpoint id.
 */
package com.meldelor.sdk.characters.chat

import android.util.Log

const val TOUCHPOINT_LOG_TAG = "MeldelorSdk"

/**
 * 把 [TouchpointHit] 折叠成宿主可感知的 [TouchpointAction]:折叠失败时返回 [TouchpointAction.Dropped];
 * 未知 displayMode 写 [debugLog] 后按 sheet 兜底。[debugLog] 默认写 `Log.d`。
 */
fun touchpointActionOf(
    hit: TouchpointHit,
    debugLog: (String) -> Unit = { Log.d(TOUCHPOINT_LOG_TAG, it) },
): TouchpointAction {
    // A null fold returns Dropped before any mode is checked, even inbox_only, which never uses
    // the bubble.
    val folded = bubbleOf(hit) { debugLog("$it（touchpointId=${hit.touchpointId}）") }
        ?: return TouchpointAction.Dropped(hit.touchpointId, hit.characterId)
    // Trimming and orEmpty make a null mode and " sheet " both pick Sheet.
    return when (val mode = hit.displayMode?.trim().orEmpty()) {
        // 入口变体:头像角标信号。
        TouchpointAction.MODE_AVATAR_BADGE -> TouchpointAction.AvatarBadge(avatarBadgeSignalOf(folded))
        "", TouchpointAction.MODE_SHEET -> TouchpointAction.Sheet(folded)
        TouchpointAction.MODE_INBOX_ONLY -> TouchpointAction.InboxOnly(hit.characterId)
        else -> {
            // Any other value, such as "popup", is logged and still shown as a sheet.
            debugLog(
                "unknown touchpoint displayMode '" + mode +
                    "' (touchpointId=${hit.touchpointId}) — falling back to sheet",
            )
            TouchpointAction.Sheet(folded)
        }
    }
}

/**
 * TouchpointHit → [HotspotBubbleDisplay] 折叠,告警交给 [warn];折叠失败返回 null。
 */
private fun bubbleOf(
    hit: TouchpointHit,
    warn: (String) -> Unit,
): HotspotBubbleDisplay? = HotspotBubbleDisplay.foldOrNull(
    characterId = hit.characterId,
    character = hit.character,
    hookText = hit.hookText,
    dramaId = hit.dramaId,
    episodeId = hit.episodeId,
    autoDismissMs = hit.autoDismissMs,
    warn = warn,
)

/**
 * [HotspotBubbleDisplay] → [AvatarBadgeSignal]:字段 1:1 透传。
 */
private fun avatarBadgeSignalOf(folded: HotspotBubbleDisplay): AvatarBadgeSignal = AvatarBadgeSignal(
    characterId = folded.characterId,
    name = folded.name,
    avatarUrl = folded.avatarUrl,
    avatarInitial = folded.avatarInitial,
    hookText = folded.hookText,
    dramaId = folded.dramaId,
    episodeId = folded.episodeId,
)
