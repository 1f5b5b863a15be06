package com.meldelor.sdk.characters.chat

/**
 * 触点上报计划:上报用的 `display_mode` 以及是否留下房间消息。
 */
internal data class TouchpointReportPlan(
    /** 上报的渲染形态。 */
    val displayMode: String,
    /** 是否留下房间消息。 */
    val leavesRoomMessage: Boolean,
)
