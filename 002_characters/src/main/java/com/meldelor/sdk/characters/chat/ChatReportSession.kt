/*
 * Drives a chat report form by holding a ChatReportFormState in a StateFlow that callers read or
 * observe. Intents update that state, and submission runs on the supplied scope. submit turns
 * submitting on, calls ChatClient.submitReport, and then turns the outcome into either a
 * completion or an error. While a request is in flight, or once completion is set, all further
 * intents are ignored.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatReportSession(
    private val chat: ChatClient,
    val target: ChatReportTarget,
    private val scope: CoroutineScope,
) : ChatReportIntents {
    val reasons: List<ChatReportReason> = ChatReport.REASONS
    val maxDetailLength: Int = 500

    /**
     * The form starts on the first entry of reasons, so an empty list would throw here.
     */
    private val mutableState = MutableStateFlow(
        ChatReportFormState(
            selectedReason = reasons.first(),
            submitting = false,
            error = null,
            completion = null,
        ),
    )

    val state: StateFlow<ChatReportFormState> = mutableState.asStateFlow()

    /**
     * Collection runs on scope, so the callback gets the current state first and then each change;
     * closing the returned handle cancels that job.
     */
    fun observe(onState: (ChatReportFormState) -> Unit): AutoCloseable {
        val job = scope.launch {
            state.collect { onState(it) }
        }
        return AutoCloseable { job.cancel() }
    }

    override fun selectReason(reason: ChatReportReason) {
        val current = mutableState.value
        // The reason is frozen while a request is in flight or after completion; picking a new one
        // also clears any earlier error.
        if (current.submitting || current.completion != null) return

        mutableState.value = current.copy(selectedReason = reason, error = null)
    }

    override fun submit(detail: String) {
        val current = mutableState.value
        if (current.submitting || current.completion != null) return

        // Setting submitting before the launch blocks a second submit until the outcome arrives.
        mutableState.value = current.copy(submitting = true, error = null)
        scope.launch {
            val outcome = chat.submitReport(target, current.selectedReason, detail)
            // The state is read again after the suspending call, so the copy builds on the latest
            // value rather than the snapshot taken before the launch.
            val settled = mutableState.value
            mutableState.value = when (outcome) {
                ChatReportOutcome.SUBMITTED -> settled.copy(
                    submitting = false,
                    completion = ChatReportCompletion.SUBMITTED,
                )
                ChatReportOutcome.DUPLICATE -> settled.copy(
                    submitting = false,
                    completion = ChatReportCompletion.ALREADY_REPORTED,
                )
                // Error outcomes leave completion null, so the form can be submitted again;
                // SUBMITTED and DUPLICATE set completion and lock it.
                ChatReportOutcome.UNKNOWN_ROOM -> settled.copy(
                    submitting = false,
                    error = ChatReportFailure.UNKNOWN_ROOM,
                )
                ChatReportOutcome.FAILED -> settled.copy(
                    submitting = false,
                    error = ChatReportFailure.FAILED,
                )
            }
        }
    }
}
