/*
 * Being a fun interface, it lets hosts pass a lambda as the report handler.
 */
package com.meldelor.sdk.characters.chat

/** Host-supplied report transport. */
fun interface ChatReportAction {
    fun onReport(message: ReportedMessage)
}
