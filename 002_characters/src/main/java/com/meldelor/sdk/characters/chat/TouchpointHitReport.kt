package com.meldelor.sdk.characters.chat

/**
 * 触点命中上报的报文。
 */
data class TouchpointHitReport(
    /** 触点 id。 */
    val touchpointId: String,
    /** 角色标识。 */
    val characterId: String,
    /** 触点的 hook 文案。 */
    val hook: String,
    /** 渲染形态(`sheet` / `avatar_badge` / `inbox_only`)。 */
    val displayMode: String,
    val dramaId: String? = null,
    /** 命中集。 */
    val episodeId: String? = null,
    val progressMs: Long? = null,
    /** 单条上报的客户端事件 id。 */
    val clientEventId: String,
)
