/*
 * Callback the host app implements to handle a report for one room.
 */
package com.meldelor.sdk.characters.chat

/**
 * Per-room report affordance provided by the host app.
 */
interface ChatRoomReportAction {
    fun onReport(room: ReportedRoom)
}
