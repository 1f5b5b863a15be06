/*
 * Actions a report form accepts: picking a reason and submitting detail text.
 */
package com.meldelor.sdk.characters.chat

interface ChatReportIntents {
    fun selectReason(reason: ChatReportReason)

    fun submit(detail: String)
}
