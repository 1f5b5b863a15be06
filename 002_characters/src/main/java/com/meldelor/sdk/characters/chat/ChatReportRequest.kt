/*
 * Plain data for one report: room, optional event, reason and detail text.
 */
package com.meldelor.sdk.characters.chat

data class ChatReportRequest(
    val roomId: String,
    val eventId: String?,
    val reason: ChatReportReason,
    val detail: String,
)
