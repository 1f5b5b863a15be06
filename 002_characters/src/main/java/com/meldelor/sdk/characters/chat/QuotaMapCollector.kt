/*
 * Wraps each ChatQuota read into a QuotaMeta, copying remaining, unlimited and exhausted
 * unchanged.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

// Maps every quota read to a known QuotaMeta for the meta slice.
internal class QuotaMapCollector(
    private val downstream: FlowCollector<ChatViewModel.QuotaMeta>,
) : FlowCollector<ChatQuota> {
    override suspend fun emit(value: ChatQuota) {
        // known is always true here, so every value reaching this collector counts as a real read.
        downstream.emit(ChatViewModel.QuotaMeta(
            known = true,
            remaining = value.remaining,
            unlimited = value.unlimited,
            exhausted = value.exhausted,
        ))
    }
}
