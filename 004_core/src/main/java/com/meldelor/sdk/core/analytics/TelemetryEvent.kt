package com.meldelor.sdk.core.analytics

/** 一条待上报的遥测事件。 */
data class TelemetryEvent(
    val eventId: String,
    val name: String,
    val tsClient: Long,
    val props: Map<String, Any>,
)
