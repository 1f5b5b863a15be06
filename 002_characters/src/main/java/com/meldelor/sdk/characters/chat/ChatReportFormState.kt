/*
 * Immutable snapshot of the report form: chosen reason, in-flight flag, error and completion.
 */
package com.meldelor.sdk.characters.chat

data class ChatReportFormState(
    val selectedReason: ChatReportReason,
    val submitting: Boolean,
    val error: ChatReportFailure?,
    val completion: ChatReportCompletion?,
)
