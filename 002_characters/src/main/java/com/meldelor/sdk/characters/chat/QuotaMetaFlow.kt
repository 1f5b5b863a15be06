/*
 * Maps a ChatQuota flow to QuotaMeta; each collect collects the source afresh through a new
 * QuotaMapCollector.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class QuotaMetaFlow(
    private val source: Flow<ChatQuota>,
) : Flow<ChatViewModel.QuotaMeta> {
    override suspend fun collect(collector: FlowCollector<ChatViewModel.QuotaMeta>) =
        source.collect(QuotaMapCollector(collector))
}
