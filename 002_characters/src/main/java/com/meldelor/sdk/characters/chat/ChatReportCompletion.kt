/*
 * Lists report outcomes, separating first submissions from repeated ones.
 */
package com.meldelor.sdk.characters.chat

/** Outcome of a report: newly submitted, or already reported. */
enum class ChatReportCompletion {
    SUBMITTED,
    ALREADY_REPORTED,
}
