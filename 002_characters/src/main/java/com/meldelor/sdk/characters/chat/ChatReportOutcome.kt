/*
 * Result of sending a report, which the session maps onto a completion or an error.
 */
package com.meldelor.sdk.characters.chat

enum class ChatReportOutcome {
    SUBMITTED,
    DUPLICATE,
    UNKNOWN_ROOM,
    FAILED,
}
