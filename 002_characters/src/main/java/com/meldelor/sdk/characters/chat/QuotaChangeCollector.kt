/*
 * Reports each emitted quota, null included, as a quota change under the view model's analytics
 * scope.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class QuotaChangeCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<ChatQuota> {
    override suspend fun emit(value: ChatQuota) {
        CharacterAnalytics.quotaChange(viewModel.analyticsScope, value)
    }
}
