/*
 * Ends a conversion-mode flow by turning each emitted mode into an analytics paywall impression.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports a paywall impression for each emitted conversion mode, together with
 * whether a conversion action is currently set.
 */
internal class PaywallImpressionCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<ChatConversionMode> {
    override suspend fun emit(value: ChatConversionMode) {
        // Whether an action is set is read on each emission, not captured when the collector is
        // built.
        CharacterAnalytics.paywallImpression(
            viewModel.analyticsScope,
            value,
            viewModel.conversionAction != null,
        )
    }
}
