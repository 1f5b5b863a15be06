/*
 * Reports a touchpoint hit to the API, building the report from the hit and the plan's display
 * mode, then kicks a sync if the plan leaves a room message.
 */
package com.meldelor.sdk.characters.chat

import java.util.UUID

internal suspend fun DefaultChatClient.reportTouchpointHit(plan: TouchpointReportPlan, hit: TouchpointHit) {
    // Reporting failures are ignored.
    runCatching {
        api.reportPlayerTouchHit(
            TouchpointHitReport(
                touchpointId = hit.touchpointId,
                characterId = hit.characterId,
                hook = hit.hookText,
                displayMode = plan.displayMode,
                dramaId = hit.dramaId,
                episodeId = hit.episodeId,
                progressMs = hit.progressMs,
                clientEventId = "pe:" + UUID.randomUUID().toString(),
            ),
        )
    }
    // The sync still runs when the report fails, because that failure is swallowed above.
    if (plan.leavesRoomMessage) syncKick?.invoke()
}
