package com.meldelor.sdk.core.analytics

/**
 * 一条埋点事件：名字 + 参数快照（不含 null 值）。
 */
data class MeldelorEvent(
    val name: String,
    val params: Map<String, Any> = emptyMap(),
)
