/*
 * Reports each emitted list of chip identifiers as a chips-shown analytics event under the view
 * model's scope.
 */
package com.meldelor.sdk.characters.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChipsShownCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        CharacterAnalytics.chipsShown(viewModel.analyticsScope, value)
    }
}
